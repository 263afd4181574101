/*
 * Drives a right-edge settings panel that combines a sleep-timer chip row, a buffer mode and
 * duration control stored through SPUtils, and per-title intro/outro skipping. Skip settings find
 * the current video id and episode index from setVodContext or, failing that, from host-activity
 * fields read by reflection. They then persist through SkipConfig and SkipLocal and query or
 * submit rules through the SkipBackend returned by AvServiceLocator. Backend callbacks write the
 * shared fields hasSharedRuleRemote, manualOnlyNoShared and pendingSubmissionId, then post
 * updateSkipUiVisibility to the main thread, which recomputes every skip view and the upload
 * button from the switch, the mode group and those fields. The initial timer value and the panel
 * width are read only in onCreate, so set them before the dialog is shown.
 */
package cn.calsavel.av.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import cn.calsavel.av.R;

import com.blankj.utilcode.util.SPUtils;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 更多设置弹窗（右侧）
 * <p>
 * 功能：
 * - 头部标题 + 关闭按钮
 * - 定时关闭设置
 * - 缓冲模式设置（默认配置/手动配置）
 * - 片头跳过 / 片尾跳过 设置
 * <p>
 * UI：通过 XML（dialog_more_settings.xml）渲染。
 * 定时选择通过外部传入的监听器通知上层。
 */
public class MoreSettingsDialog extends Dialog {
    /**
     * Callback through which the chosen sleep-timer value leaves the dialog; the value is fired
     * only on user taps, not while onCreate applies the initial selection.
     */
    public interface OnTimerSelectedListener {
        /**
         * 选择定时关闭
         *
         * @param minutes 0为关闭/30/60/90分钟/-1为本集播放完成后
         */
        void onTimerSelected(int minutes);
    }

    /**
     * Tri-state: null means no hasRule answer has arrived yet, which updateUploadVisibility treats
     * the same as false; both hasRule callers overwrite it on success.
     */
    private Boolean hasSharedRuleRemote = null; // 远端是否有共享规则（has_rule 且 rule_type 为 shared/default）
    /**
     * Set only by checkHasSharedRuleAndAdjustUi, to true whenever the remote answer is not a
     * shared/default rule; on a failed query it keeps its false start value.
     */
    private boolean manualOnlyNoShared = false; // 是否走“manual-only 缺省”视图（无共享规则时强制显示手动）
    /**
     * Positive values mean a submission is awaiting review and switch the upload button into
     * cancel mode; 0 means none. It is written from backend callbacks and read by UI code posted
     * to the main handler.
     */
    private int pendingSubmissionId = 0; // 未审核提交ID
    /**
     * Bound to the main looper so that backend callbacks, whatever thread they arrive on, can post
     * view updates safely.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Width of the side panel in dp, turned into pixels once in onCreate; changing it after the
     * dialog is created has no effect.
     */
    private int panelWidthDp = 320;

    /**
     * May stay null, in which case timer taps only change the chip highlight.
     */
    private OnTimerSelectedListener timerListener;

    /**
     * Uses the same encoding as OnTimerSelectedListener; any value other than -1, 30, 60 or 90
     * falls back to the off chip in applyInitialTimerSelection.
     */
    private int initialTimerMinutes = 0; // 0=不开启, 30/60/90=分钟, -1=本集播放完成后

    /**
     * Raised around applyInitialTimerSelection so the synthetic click it performs updates the chip
     * look without calling timerListener.
     */
    private boolean isApplyingInitial = false; // 应用初始选中态时，避免重复回调

    /**
     * Values of 0 or below mean unset, and the reflection lookup obtainVodIdFromActivity is used
     * instead.
     */
    private int contextVodId = -1;
    /**
     * Zero-based; each backend and SkipLocal/SkipConfig call turns it into a one-based episode
     * number by adding 1, so index 0 is sent as "1". Negative means unset and triggers the
     * reflection fallback.
     */
    private int contextEpisodeIndex = -1;

    /**
     * setSource never stores null or empty, so this stays non-empty; the repeated null/empty
     * checks elsewhere still fall back to "default".
     */
    private String contextSource = "default"; // 数据源来源，默认为"default"

    // 当前片源时长（秒），由外部传入
    private int contextDurationSec = -1;

    /**
     * Applies the ResolutionDialogTheme style; the window geometry itself is set later in
     * onCreate.
     */
    public MoreSettingsDialog(@NonNull Context context) {
        super(context, R.style.ResolutionDialogTheme);
    }

    /**
     * Fluent setter; it can be called after creation because the duration is read each time a rule
     * is queried or uploaded.
     */
    public MoreSettingsDialog setDurationSeconds(int seconds) {
        this.contextDurationSec = seconds;
        return this;
    }

    /**
     * Maps initialTimerMinutes to a chip id and clicks that chip so its listener draws the
     * selected style. performClick runs the listener synchronously, which is why the caller's
     * isApplyingInitial flag is still set when timerListener is checked. Example: 60 selects
     * opt_timer_60; 45 matches no branch and selects opt_timer_off.
     */
    private void applyInitialTimerSelection(TextView[] opts) {
        int target = R.id.opt_timer_off;
        if (initialTimerMinutes == -1) {
            target = R.id.opt_timer_one;
        } else if (initialTimerMinutes == 30) {
            target = R.id.opt_timer_30;
        } else if (initialTimerMinutes == 60) {
            target = R.id.opt_timer_60;
        } else if (initialTimerMinutes == 90) {
            target = R.id.opt_timer_90;
        }

        // Null chips are skipped, so a layout missing one option still applies the rest.
        for (TextView v : opts) {
            if (v != null && v.getId() == target) {
                v.performClick();
            }
        }
    }

    /**
     * 在主线程更新上传按钮的文字与样式
     */
    private void applyUploadButtonStyle(boolean active, String text) {
        // Always posted, even when called on the main thread, so the style lands after any UI work
        // already queued on the handler.
        mainHandler.post(() -> {
            TextView btn = findViewById(R.id.btn_upload_all);
            if (btn == null) return;
            // A null or empty text keeps the current label and only restyles the button.
            if (text != null && !text.isEmpty()) btn.setText(text);
            // A pending submission forces the grey pending style even when active is false, so the
            // button never looks idle while a review is open.
            final boolean pending = pendingSubmissionId > 0;
            if (pending || active) {
                btn.setBackgroundResource(R.drawable.bg_upload_pending);
                btn.setTextColor(Color.LTGRAY);
            } else {
                btn.setBackgroundResource(R.drawable.bg_speed_apply_button);
                btn.setTextColor(Color.BLACK);
            }
            // Re-enabled on every call so the button is always clickable after any submit or
            // cancel attempt ends.
            btn.setEnabled(true);
        });
    }

    /**
     * Builds the shared-rule hint from whole seconds and leaves out empty parts. Example: (0, 90,
     * 1300, 1400, 80) gives "共享时长：片头 0~90s  片尾 1300~1400s  (置信度80%)"; with headEnd 0 the intro
     * part is dropped, and with confidence 0 the percentage is dropped.
     */
    private String buildSharedHint(int headStart, int headEnd, int tailStart, int tailEnd, int confidence) {
        StringBuilder sb = new StringBuilder();
        sb.append("共享时长：");
        if (headEnd > 0) {
            sb.append("片头 ").append(headStart).append("~").append(headEnd).append("s  ");
        }
        if (tailStart > 0 || tailEnd > 0) {
            sb.append("片尾 ").append(tailStart).append("~").append(tailEnd).append("s  ");
        }
        if (confidence > 0) {
            sb.append("(置信度").append(confidence).append("%)");
        }
        return sb.toString();
    }

    /**
     * 取消审核中的提交
     */
    private void cancelPendingSubmission() {
        // Without an open submission there is nothing to cancel, so a stray confirm does nothing.
        if (pendingSubmissionId <= 0) return;
        SkipBackend backend = AvServiceLocator.getSkipBackend();
        if (backend == null) {
            showToastOnMain("上传服务未就绪");
            return;
        }
        // Snapshot of the id taken before the async call, so the request targets the submission
        // shown to the user even if the field changes meanwhile.
        final int pending = pendingSubmissionId;
        // Greys the button with a progress label until the backend answers.
        applyUploadButtonStyle(true, "取消中…");
        backend.cancelPending(pending, new SkipBackend.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Ids are resolved again inside the callback so the local cache key uses the same
                // fallback rules as the save path.
                final int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
                final int ep = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
                final String src = (contextSource != null ? contextSource : "default");
                // Cleared before the UI refresh is posted so updateSkipUiVisibility sees no
                // pending submission and shows the normal upload label.
                pendingSubmissionId = 0;
                if (vodId > 0 && ep >= 0) {
                    // The cache key is the one-based episode number plus source, matching
                    // savePendingId in the upload and fetch paths.
                    SkipLocal.clearPendingId(getContext(), vodId, ep + 1, src);
                }
                mainHandler.post(() -> {
                    updateSkipUiVisibility();
                    showToastOnMain("已取消审核");
                });
            }

            @Override
            public void onError(int code, String errorMsg) {
                // The id is kept on failure and the pending label is restored, so the user can try
                // cancelling again.
                mainHandler.post(() -> {
                    applyUploadButtonStyle(true, "已上传，审核中...");
                    showToastOnMain(errorMsg != null ? errorMsg : "取消失败");
                });
            }
        });
    }

    /**
     * 查询远端是否有共享规则；用以在“仅手动+无共享”时显示手动配置视图。
     */
    private void checkHasSharedRuleAndAdjustUi() {
        try {
            // Queries only while the master skip switch is on; otherwise the fields keep their
            // previous values.
            SwitchCompat swt = findViewById(R.id.switch_skip_all);
            if (swt == null || !swt.isChecked()) return; // 仅在总开关开启时查询
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId <= 0 || episodeIndex < 0) return;

            final int finalVodId = vodId;
            String nid = String.valueOf(episodeIndex + 1);
            String source = (contextSource != null && !contextSource.isEmpty()) ? contextSource : "default";
            // Null rather than a sentinel is sent when the duration is unknown.
            Integer duration = contextDurationSec > 0 ? contextDurationSec : null;

            SkipBackend backend = AvServiceLocator.getSkipBackend();
            if (backend == null) return;
            backend.hasRule(finalVodId, nid, source, duration, new SkipBackend.Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> payload) {
                    // Only a Boolean TRUE counts; a missing key, a string "true" or a null payload
                    // all read as no rule.
                    boolean remoteHasRule = payload != null && Boolean.TRUE.equals(payload.get("has_rule"));
                    // A missing rule_type becomes "none", so a has_rule answer without a type
                    // never counts as shared.
                    String ruleType = payload != null && payload.get("rule_type") != null ? String.valueOf(payload.get("rule_type")) : "none";
                    boolean isShared = "shared".equals(ruleType) || "default".equals(ruleType);
                    hasSharedRuleRemote = remoteHasRule && isShared;
                    // hasSharedRuleRemote was just set to a non-null value, so this is its
                    // negation: the manual-only view is armed whenever there is no shared or
                    // default rule.
                    manualOnlyNoShared = !(hasSharedRuleRemote != null && hasSharedRuleRemote);
                    // 触发一次本地模式纠正 UI（若本地无记录则强制手动）
                    new Handler(getContext().getMainLooper()).post(() -> {
                        // Without a shared rule and with no locally stored mode, manual is forced.
                        // rg.check fires the mode listener set in onCreate when the selection
                        // changes, and that listener persists the mode and stores it with
                        // SkipLocal.saveMode.
                        if (manualOnlyNoShared) {
                            int vId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
                            String localMode = SkipLocal.getMode(getContext(), vId);
                            if (localMode == null) {
                                RadioGroup rg = findViewById(R.id.rg_skip_mode);
                                if (rg != null) {
                                    rg.check(R.id.rb_mode_manual);
                                }
                            }
                        }
                        // Runs in both branches so the upload entry reacts to the new
                        // hasSharedRuleRemote value even when no mode is forced.
                        updateSkipUiVisibility();
                    });
                }

                @Override
                public void onError(int code, String errorMsg) {
                    // 静默失败，不显示UI提示
                }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * Rounds to the nearest pixel instead of truncating. Example: 301 dp at density 1.5 is 451.5,
     * and adding 0.5 before the cast gives 452.
     */
    private static int dp2px(Context ctx, int dp) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * d + 0.5f);
    }

    /**
     * 如果满足(总开关=开 且 模式=共享)，获取视频ID/选集索引，并查询共享规则，更新共享时长提示。
     */
    private void fetchAndShowSharedRuleIfNeeded() {
        try {
            SwitchCompat swt = findViewById(R.id.switch_skip_all);
            RadioGroup rg = findViewById(R.id.rg_skip_mode);
            TextView hint = findViewById(R.id.tv_shared_hint);
            // All three conditions must hold: switch on, share mode checked and a hint view
            // present; otherwise the method returns without touching the hint.
            boolean enabled = swt != null && swt.isChecked();
            boolean isShare = rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_share;
            if (!enabled || !isShare || hint == null) {
                return;
            }
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId <= 0 || episodeIndex < 0) {
                return;
            }
            final int finalVodId = vodId;
            String nid = String.valueOf(episodeIndex + 1);
            String source = (contextSource != null && !contextSource.isEmpty()) ? contextSource : "default";
            Integer duration = contextDurationSec > 0 ? contextDurationSec : null;
            SkipBackend backend = AvServiceLocator.getSkipBackend();
            if (backend == null) {
                return;
            }
            // The placeholder is set right away on the calling thread; the later texts go through
            // hint.post because the callbacks may arrive on another thread.
            hint.setText("正在获取共享时长…");
            backend.hasRule(finalVodId, nid, source, duration, new SkipBackend.Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> payload) {
                    boolean hasRule = payload != null && Boolean.TRUE.equals(payload.get("has_rule"));
                    String ruleType = payload != null && payload.get("rule_type") != null ? String.valueOf(payload.get("rule_type")) : "none";
                    // Keeps hasSharedRuleRemote current for the upload entry but leaves
                    // manualOnlyNoShared alone; only checkHasSharedRuleAndAdjustUi changes that.
                    hasSharedRuleRemote = (hasRule && ("shared".equals(ruleType) || "default".equals(ruleType)));
                    // A rule of type "none" is treated as no rule even when has_rule is true, so
                    // getRule is never called for it.
                    if (!hasRule || "none".equals(ruleType)) {
                        hint.post(() -> hint.setText("共享时长：暂无可用规则"));
                        return;
                    }
                    // Second request, made only after hasRule confirms a rule, with the same
                    // video, episode, source and duration arguments.
                    backend.getRule(finalVodId, nid, source, duration, new SkipBackend.Callback<Map<String, Object>>() {
                        @Override
                        public void onSuccess(Map<String, Object> ruleObj) {
                            // Each field goes through safeInt, so missing or non-numeric values
                            // become 0 and buildSharedHint then leaves those parts out.
                            int headStart = safeInt(ruleObj.get("intro_start"));
                            int headEnd = safeInt(ruleObj.get("intro_end"));
                            int tailStart = safeInt(ruleObj.get("outro_start"));
                            int tailEnd = safeInt(ruleObj.get("outro_end"));
                            int confidence = safeInt(ruleObj.get("confidence"));
                            final String text = buildSharedHint(headStart, headEnd, tailStart, tailEnd, confidence);
                            hint.post(() -> hint.setText(text));
                        }

                        @Override
                        public void onError(int code, String errorMsg) {
                            // Failures show the backend code in the hint rather than a toast, so
                            // refreshing the panel does not pop up messages.
                            hint.post(() -> hint.setText("共享时长：获取失败(" + code + ")"));
                        }
                    });
                }

                @Override
                public void onError(int code, String errorMsg) {
                    hint.post(() -> hint.setText("共享时长：获取失败(" + code + ")"));
                }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * 拉取远端审核状态，同步到本地缓存并刷新 UI
     */
    private void fetchPendingSubmissionFromServer() {
        try {
            SkipBackend backend = AvServiceLocator.getSkipBackend();
            if (backend == null) {
                return;
            }
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId <= 0 || episodeIndex < 0) {
                return;
            }
            final int finalVodId = vodId;
            final int finalEpisodeIndex = episodeIndex;
            String nid = String.valueOf(episodeIndex + 1);
            String source = (contextSource != null && !contextSource.isEmpty()) ? contextSource : "default";
            // Answers from the server replace whatever loadPendingSubmissionLocal loaded from the
            // local cache.
            backend.getPendingSubmission(vodId, nid, source, new SkipBackend.Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> payload) {
                    boolean hasPending = payload != null && Boolean.TRUE.equals(payload.get("has_pending"));
                    int pendingId = 0;
                    // The id may arrive as Integer or Long depending on how the payload was
                    // parsed; any other type leaves pendingId at 0 and is treated as no pending
                    // submission.
                    if (payload != null && payload.get("id") instanceof Integer) {
                        pendingId = (Integer) payload.get("id");
                    } else if (payload != null && payload.get("id") instanceof Long) {
                        pendingId = ((Long) payload.get("id")).intValue();
                    }
                    // A positive id without has_pending true is also treated as no pending
                    // submission.
                    pendingSubmissionId = hasPending && pendingId > 0 ? pendingId : 0;
                    if (pendingSubmissionId > 0) {
                        // 持久化到本地
                        SkipLocal.savePendingId(getContext(), finalVodId, finalEpisodeIndex + 1, source, pendingSubmissionId);
                    } else {
                        // 未审核时确保清空本地缓存
                        SkipLocal.clearPendingId(getContext(), finalVodId, finalEpisodeIndex + 1, source);
                    }
                    // Refreshing the skip UI also re-runs updateUploadVisibility, which switches
                    // the button between upload and cancel mode.
                    mainHandler.post(MoreSettingsDialog.this::updateSkipUiVisibility);
                }

                @Override
                public void onError(int code, String errorMsg) { /* ignore */ }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * 初始化缓冲设置
     */
    private void initBufferSettings() {
        // The buffer settings are global SPUtils keys, not per video, unlike the skip settings.
        RadioGroup bufferRg = findViewById(R.id.rg_buffer_mode);
        RadioButton bufferDefault = findViewById(R.id.rb_buffer_mode_default);
        RadioButton bufferManual = findViewById(R.id.rb_buffer_mode_manual);
        View manualLayout = findViewById(R.id.layout_buffer_manual);
        TextView bufferValue = findViewById(R.id.tv_buffer_value);
        TextView bufferMax = findViewById(R.id.tv_buffer_max);
        SeekBar bufferSeek = findViewById(R.id.seekbar_buffer);

        // The radio group and the seek bar are both required; the other views are optional and
        // null-checked at each use.
        if (bufferRg == null || bufferSeek == null) {
            return;
        }

        // 从SharedPreferences读取设置
        int mode = SPUtils.getInstance().getInt("KEY_BUFFER_MODE", 0); // 默认模式
        // Defaults apply when nothing is stored: mode 0 (default buffering) and 30 seconds.
        int bufferSeconds = SPUtils.getInstance().getInt("KEY_BUFFER_DURATION_SECONDS", 30);

        // 初始化SeekBar（缓冲时长范围：0-120秒）
        bufferSeek.setMax(120);
        // Progress is set before the change listener is attached below, so restoring the stored
        // value does not write it back. SeekBar clamps the value to the 0–120 range, so a stored
        // 150 shows as 120.
        bufferSeek.setProgress(bufferSeconds);
        if (bufferValue != null) {
            bufferValue.setText(bufferSeconds + "s");
        }
        if (bufferMax != null) {
            bufferMax.setText("120s");
        }

        // 设置初始模式
        boolean isManual = (mode == 1);
        // Only mode 1 counts as manual; any other stored number selects the default button.
        if (bufferManual != null && isManual) {
            bufferManual.setChecked(true);
        } else if (bufferDefault != null) {
            bufferDefault.setChecked(true);
        }

        // 显示/隐藏手动配置区域
        if (manualLayout != null) {
            manualLayout.setVisibility(isManual ? View.VISIBLE : View.GONE);
        }

        // 更新数值标签位置
        if (bufferValue != null) {
            // Posted because the card and label have no width until layout, and
            // updateBufferLabelPosition returns early on a zero width.
            bufferSeek.post(() -> updateBufferLabelPosition(bufferSeek, bufferValue, bufferSeek.getProgress()));
        }

        // 监听模式切换
        bufferRg.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the manual button, including -1 after clearCheck, is
            // stored as mode 0.
            boolean manual = (checkedId == R.id.rb_buffer_mode_manual);
            if (manualLayout != null) {
                manualLayout.setVisibility(manual ? View.VISIBLE : View.GONE);
            }

            // 保存到SharedPreferences
            SPUtils.getInstance().put("KEY_BUFFER_MODE", manual ? 1 : 0);

            // The label is placed again on entering manual mode because it was hidden (GONE) and
            // may have had no size the last time it was positioned.
            if (manual && bufferValue != null) {
                bufferSeek.post(() -> updateBufferLabelPosition(bufferSeek, bufferValue, bufferSeek.getProgress()));
            }
        });

        // 监听缓冲时长变化
        bufferSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (bufferValue != null) {
                    // Text and position are updated on every change, including changes made from
                    // code, and each value is saved at once, so dragging writes to SPUtils many
                    // times.
                    bufferValue.setText(progress + "s");
                    updateBufferLabelPosition(seekBar, bufferValue, progress);
                }
                // 保存到SharedPreferences
                SPUtils.getInstance().put("KEY_BUFFER_DURATION_SECONDS", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * 加载本地未审核缓存
     */
    private void loadPendingSubmissionLocal() {
        // Runs before the first updateSkipUiVisibility in onCreate so a stored pending id shows
        // the cancel state at once, before the server answers.
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId <= 0 || episodeIndex < 0) return;
            String source = contextSource != null ? contextSource : "default";
            // Uses the same key shape as the save calls: video id, one-based episode number and
            // source.
            pendingSubmissionId = SkipLocal.getPendingId(getContext(), vodId, episodeIndex + 1, source);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Reads the host activity's urlIndex field by reflection and returns -1 when no host activity
     * is found under the dialog's themed context, the field is missing or the value is not an
     * Integer.
     */
    private int obtainEpisodeIndexFromActivity() {
        try {
            Context ctx = resolveHostActivity();
            if (ctx instanceof Activity) {
                Activity a = (Activity) ctx;
                Field f = a.getClass().getDeclaredField("urlIndex");
                f.setAccessible(true);
                Object v = f.get(a);
                if (v instanceof Integer) return (Integer) v;
            }
        } catch (Throwable ignore) {
        }
        return -1;
    }

    /**
     * Reads the host activity's mVodBean field and calls its getVod_id method by reflection; any
     * missing field, null bean, missing method or non-Integer id gives -1, which callers treat as
     * no video.
     */
    private int obtainVodIdFromActivity() {
        try {
            Context ctx = resolveHostActivity();
            if (ctx instanceof Activity) {
                Activity a = (Activity) ctx;
                Field f = a.getClass().getDeclaredField("mVodBean");
                f.setAccessible(true);
                Object vod = f.get(a);
                if (vod != null) {
                    Method m = vod.getClass().getMethod("getVod_id");
                    Object id = m.invoke(vod);
                    if (id instanceof Integer) return (Integer) id;
                }
            }
        } catch (Throwable ignore) {
        }
        return -1;
    }

    /**
     * 上传/取消（按钮点击）
     */
    private void onUploadButtonClick() {
        // With a submission under review the same button becomes a cancel action and asks for
        // confirmation first.
        if (pendingSubmissionId > 0) {
            showCancelPendingConfirmDialog();
            return;
        }
        // 1) 本地落地：将手动时长按所选集保存
        persistManualSkipConfig(false);
        // 2) 远端提交
        applyUploadButtonStyle(true, "提交中…");
        tryUploadSharedRule();
    }

    /**
     * 将手动配置的片头/片尾秒数落地到本地
     */
    private void persistManualSkipConfig(boolean showToast) {
        // Like the other persist methods, contextVodId and contextEpisodeIndex win; the host
        // activity's fields, read by reflection, are the fallback.
        try {
            Context ctx = resolveHostActivity();
            if (!(ctx instanceof Activity)) return;
            Activity hostAct = (Activity) ctx;
            Object vodBean = null;
            try {
                Field f = hostAct.getClass().getDeclaredField("mVodBean");
                f.setAccessible(true);
                vodBean = f.get(hostAct);
            } catch (Throwable ignored) {
            }
            int vodId = -1;
            if (vodBean != null) {
                try {
                    Method gid = vodBean.getClass().getMethod("getVod_id");
                    Object idv = gid.invoke(vodBean);
                    if (idv instanceof Integer) vodId = (Integer) idv;
                } catch (Throwable ignored) {
                }
            }
            int urlIndex = -1;
            try {
                Field f = hostAct.getClass().getDeclaredField("urlIndex");
                f.setAccessible(true);
                Object ui = f.get(hostAct);
                if (ui instanceof Integer) urlIndex = (Integer) ui;
            } catch (Throwable ignored) {
            }
            if (contextVodId > 0) vodId = contextVodId;
            if (contextEpisodeIndex >= 0) urlIndex = contextEpisodeIndex;
            // Without a valid id and index nothing is written; the index is shifted to a one-based
            // episode number below.
            if (vodId <= 0 || urlIndex < 0) return;
            // findViewById is called twice; the instanceof check guards the cast so a view of
            // another type reads as null and its seconds as 0.
            SeekBar head = (findViewById(R.id.seekbar_head) instanceof SeekBar) ? (SeekBar) findViewById(R.id.seekbar_head) : null;
            SeekBar tail = (findViewById(R.id.seekbar_tail) instanceof SeekBar) ? (SeekBar) findViewById(R.id.seekbar_tail) : null;
            int headSec = head != null ? head.getProgress() : 0;
            int tailSec = tail != null ? tail.getProgress() : 0;

            // 使用 SkipConfig 静态方法保存配置
            SkipConfig.saveManualConfig(vodId, urlIndex + 1, headSec, tailSec);
            if (showToast) {
                showToastOnMain("已保存为本片手动时长，下集起生效");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 切换模式时持久化，并按集写入当前时长
     */
    private void persistMode() {
        try {
            // Only the video id is required to store the mode; the per-episode copy below is
            // skipped when the episode index cannot be resolved.
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            if (vodId <= 0) return;
            RadioGroup rg = findViewById(R.id.rg_skip_mode);
            // Anything other than the manual button, including no selection, is stored as share
            // mode.
            if (rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual) {
                SkipConfig.setModeManual(vodId);
            } else {
                SkipConfig.setModeShare(vodId);
            }

            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (episodeIndex >= 0) {
                // Copies the per-video head/tail seconds into the record for the current one-based
                // episode, so switching modes also saves the current durations for that episode.
                int head = SkipConfig.getHeadSeconds(vodId);
                int tail = SkipConfig.getTailSeconds(vodId);
                SkipConfig.saveManualConfig(vodId, episodeIndex + 1, head, tail);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * 拉动滑条时即时保存（手动模式下生效）
     */
    private void persistSeekSeconds(boolean head, int seconds) {
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            if (vodId <= 0) return;
            SwitchCompat swt = findViewById(R.id.switch_skip_all);
            RadioGroup rg = findViewById(R.id.rg_skip_mode);
            boolean enabled = swt != null && swt.isChecked();
            boolean isManual = rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual;
            // Drag updates are saved only while the switch is on and manual mode is checked; in
            // share mode the slider moves without storing anything.
            if (!enabled || !isManual) return;
            if (head) {
                SkipConfig.setHeadSeconds(vodId, seconds);
                TextView v = findViewById(R.id.tv_head_value);
                if (v != null) {
                    // Writes the same text the seek listener already set, so the label matches the
                    // saved value.
                    v.setText(seconds + "s");
                }
            } else {
                SkipConfig.setTailSeconds(vodId, seconds);
                TextView v2 = findViewById(R.id.tv_tail_value);
                if (v2 != null) {
                    v2.setText(seconds + "s");
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * 切换“自动跳过总开关”并持久化。
     * - 开启时：同步当前模式，并按集写入已保存的片头/片尾秒数。
     */
    private void persistToggleEnabled(boolean enabled) {
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            if (vodId <= 0) return;
            // 仅保存开关，不清空历史模式
            SkipConfig.setEnabled(vodId, enabled);

            // On enable, the checked mode and the per-video seconds are written again, the same
            // way persistMode does.
            if (enabled) {
                RadioGroup rg = findViewById(R.id.rg_skip_mode);
                boolean isManual = rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual;
                if (isManual) {
                    SkipConfig.setModeManual(vodId);
                } else {
                    SkipConfig.setModeShare(vodId);
                }
                int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
                if (episodeIndex >= 0) {
                    int head = SkipConfig.getHeadSeconds(vodId);
                    int tail = SkipConfig.getTailSeconds(vodId);
                    SkipConfig.saveManualConfig(vodId, episodeIndex + 1, head, tail);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * 获取宿主Activity
     */
    private Activity resolveHostActivity() {
        // Unwraps ContextWrapper layers until an Activity is found; a context that is not a
        // wrapper ends the loop and gives null, so callers skip their dialog or toast.
        Context ctx = getContext();
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /**
     * 恢复自动跳过相关UI（总开关/模式/拖动条/数值）
     */
    private void restoreSkipUiState() {
        // Called from onCreate after the switch and mode listeners are attached, so setChecked and
        // check here fire those listeners whenever they change the state, which persists the mode
        // again and stores it locally. The seek-bar listeners are attached later, so the
        // setProgress calls below do not trigger persistSeekSeconds.
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            if (vodId <= 0) return;

            SwitchCompat swt = findViewById(R.id.switch_skip_all);
            RadioGroup rg = findViewById(R.id.rg_skip_mode);
            if (swt != null) {
                // 使用统一的 SkipConfig 静态方法
                boolean enabled = SkipConfig.isEnabled(vodId);
                swt.setChecked(enabled);
            }
            if (rg != null) {
                // 优先使用本地持久化的最近一次模式
                String localMode = SkipLocal.getMode(getContext(), vodId);
                if (localMode != null) {
                    if ("manual".equals(localMode)) rg.check(R.id.rb_mode_manual);
                    else rg.check(R.id.rb_mode_share);
                } else {
                    boolean isManual = SkipConfig.isManualMode(vodId);
                    if (isManual) rg.check(R.id.rb_mode_manual);
                    else rg.check(R.id.rb_mode_share);
                }
            }
            SeekBar headSeek = findViewById(R.id.seekbar_head);
            SeekBar tailSeek = findViewById(R.id.seekbar_tail);
            // SkipConfig is asked again for each value rather than cached; the text is set here
            // because the seek listeners are not attached yet and would not update the labels.
            if (headSeek != null) headSeek.setProgress(SkipConfig.getHeadSeconds(vodId));
            if (tailSeek != null) tailSeek.setProgress(SkipConfig.getTailSeconds(vodId));
            TextView headVal = findViewById(R.id.tv_head_value);
            TextView tailVal = findViewById(R.id.tv_tail_value);
            if (headVal != null) headVal.setText(SkipConfig.getHeadSeconds(vodId) + "s");
            if (tailVal != null) tailVal.setText(SkipConfig.getTailSeconds(vodId) + "s");
        } catch (Throwable ignore) {
        }
    }

    /**
     * 安全转换为整数
     */
    private int safeInt(Object o) {
        // Accepts Integer, Long and numeric String; null, other types such as Double, and
        // unparsable strings all give 0. Long values outside the int range are truncated by
        // intValue.
        try {
            if (o instanceof Integer) return (Integer) o;
            if (o instanceof Long) return ((Long) o).intValue();
            if (o instanceof String) return Integer.parseInt((String) o);
        } catch (Exception ignore) {
        }
        return 0;
    }

    private void showCancelPendingConfirmDialog() {
        // Built on the resolved host Activity; without one, no confirmation appears and the
        // submission stays pending.
        Activity host = resolveHostActivity();
        if (host == null) return;
        // The only action that reaches the backend is the lambda that calls
        // cancelPendingSubmission; the listener passed as null does nothing.
        new AlertDialog.Builder(host)
                .setTitle("取消审核")
                .setMessage("确定要撤回已提交的跳过配置吗？撤回后可重新上传。")
                .setPositiveButton("确定取消", (dialog, which) -> cancelPendingSubmission())
                .setNegativeButton("保留", null)
                .show();
    }

    /**
     * 在主线程显示Toast
     */
    private void showToastOnMain(String msg) {
        // Null or empty messages are dropped before posting.
        if (msg == null || msg.isEmpty()) return;
        mainHandler.post(() -> {
            try {
                Activity host = resolveHostActivity();
                if (host == null || host.isFinishing()) return;
                // Only one toast is kept: a newer message cancels the earlier one so quick
                // submit/cancel results do not stack up.
                if (activeToast != null) {
                    activeToast.cancel();
                    activeToast = null;
                }
                activeToast = Toast.makeText(host, msg, Toast.LENGTH_LONG);
                activeToast.show();
            } catch (Throwable ignore) {
            }
        });
    }

    /**
     * Read and written only inside runnables on mainHandler, so all access stays on the main
     * thread.
     */
    private Toast activeToast;

    /**
     * 尝试恢复用户上一次的模式选择
     */
    private void tryRestorePreferredMode() {
        // Re-applies only a locally stored mode; when none is stored the current selection is left
        // as it is.
        try {
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            RadioGroup rg = findViewById(R.id.rg_skip_mode);
            if (vodId <= 0 || rg == null) return;
            String localMode = SkipLocal.getMode(getContext(), vodId);
            // check fires the mode listener when the selection changes, which persists the mode
            // and stores it locally again.
            if (localMode != null) {
                if ("manual".equals(localMode)) rg.check(R.id.rb_mode_manual);
                else rg.check(R.id.rb_mode_share);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * 尝试上传当前拖动条的片头/片尾秒数到服务器。
     */
    private void tryUploadSharedRule() {
        try {
            SkipBackend backend = AvServiceLocator.getSkipBackend();
            if (backend == null) {
                // Every early exit refreshes the UI so the button leaves the "submitting" style
                // that onUploadButtonClick applied.
                updateSkipUiVisibility();
                showToastOnMain("上传服务未就绪");
                return;
            }
            int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
            int episodeIndex = contextEpisodeIndex >= 0 ? contextEpisodeIndex : obtainEpisodeIndexFromActivity();
            if (vodId <= 0 || episodeIndex < 0) {
                updateSkipUiVisibility();
                showToastOnMain("无法获取当前影片信息");
                return;
            }

            // Reads the live slider values rather than SkipConfig, so the upload matches what is
            // on screen.
            ProgressBar head = (findViewById(R.id.seekbar_head) instanceof SeekBar) ? (SeekBar) findViewById(R.id.seekbar_head) : null;
            ProgressBar tail = (findViewById(R.id.seekbar_tail) instanceof SeekBar) ? (SeekBar) findViewById(R.id.seekbar_tail) : null;
            int headSec = head != null ? head.getProgress() : 0;
            int tailSec = tail != null ? tail.getProgress() : 0;

            final int duration = contextDurationSec > 0 ? contextDurationSec : -1;
            // 构造区间：
            // - 若已知时长：outro = [duration - tailSec, duration]，intro = [0, headSec]
            // - 若未知时长：用相对尾部长度近似
            int headStartVal = Math.max(0, headSec);
            int outroStartVal;
            int outroEndVal;
            // Known duration: the outro runs to the end. Example: duration 1440 and tailSec 120
            // give outro 1320–1440. When the tail exceeds the duration, Math.max clamps the start
            // to 0.
            if (duration > 0 && tailSec > 0) {
                outroStartVal = Math.max(0, duration - tailSec);
                outroEndVal = duration;
            } else {
                // Unknown duration: tailSec is used as an offset, and the end is one past it so
                // the range is not empty. Example: tailSec 90 gives 90–91; tailSec 0 gives 0–0.
                outroStartVal = Math.max(0, tailSec > 0 ? tailSec : 0);
                outroEndVal = Math.max(outroStartVal, tailSec > 0 ? tailSec + 1 : 0);
            }

            // Copies made for use inside the callback, where the pending id is stored under the
            // same one-based episode key.
            int vid = vodId;
            int epIndex = episodeIndex;
            String nid = String.valueOf(episodeIndex + 1);
            String source = (contextSource != null && !contextSource.isEmpty()) ? contextSource : "default";
            Integer dur = duration > 0 ? duration : null;

            // Per the comment above, the literal 0 and headStartVal are the intro start and end,
            // followed by the outro range and the optional duration.
            backend.uploadShared(vodId, nid, source, 0, headStartVal, outroStartVal, outroEndVal, dur, new SkipBackend.Callback<Integer>() {
                @Override
                public void onSuccess(Integer submissionId) {
                    // A missing or non-positive id triggers a server fetch, which sets or clears
                    // the pending id and the local cache by itself.
                    if (submissionId != null && submissionId > 0) {
                        pendingSubmissionId = submissionId;
                        String source = (contextSource != null && !contextSource.isEmpty()) ? contextSource : "default";
                        SkipLocal.savePendingId(getContext(), vid, epIndex + 1, source, submissionId);
                    } else {
                        // 服务未返回ID，拉取一次服务端快照
                        fetchPendingSubmissionFromServer();
                    }
                    // The success toast is shown even when the id had to be fetched again.
                    mainHandler.post(() -> {
                        updateSkipUiVisibility();
                        showToastOnMain("已提交跳过配置，等待审核");
                    });
                }

                @Override
                public void onError(int code, String errorMsg) {
                    mainHandler.post(() -> {
                        updateSkipUiVisibility();
                        showToastOnMain(errorMsg != null ? errorMsg : "提交失败");
                    });
                }
            });
        } catch (Throwable e) {
            // Any exception while preparing the upload resets the button through the UI refresh
            // and shows a generic failure message.
            updateSkipUiVisibility();
            showToastOnMain("提交失败");
        }
    }

    /**
     * 更新缓冲时长数值标签的位置
     *
     * @param seekBar  SeekBar组件
     * @param valueTv  数值标签TextView
     * @param progress 当前进度值
     */
    private void updateBufferLabelPosition(SeekBar seekBar, TextView valueTv, int progress) {
        // Moves the label so it follows the thumb: the free track is the card width minus the
        // label width, and the left margin is that track scaled by progress/max. Example: card
        // 300, label 40, progress 60 of 120 gives a margin of 130.
        if (seekBar == null || valueTv == null) return;
        final View card = (View) valueTv.getParent();
        if (card == null) return;
        final int containerWidth = card.getWidth();
        // Zero before layout, which is why callers post this call after layout.
        if (containerWidth <= 0) return;
        final int max = seekBar.getMax();
        final int labelWidth = valueTv.getWidth();
        final int track = containerWidth - labelWidth;
        if (track <= 0) return;
        // A max of 0 or less is replaced by 1 to avoid dividing by zero.
        int leftMargin = (int) (track * (progress * 1.0f / (max <= 0 ? 1 : max)));
        // The cast assumes the label's parent hands out margin layout params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) valueTv.getLayoutParams();
        lp.leftMargin = Math.max(0, leftMargin);
        valueTv.setLayoutParams(lp);
    }

    /**
     * Central refresh: derives every skip view's visibility from the switch, the mode group,
     * manualOnlyNoShared and the local mode, then updates the upload entry and, in share view,
     * starts a rule fetch. Callbacks post it to the main thread because it touches views.
     */
    private void updateSkipUiVisibility() {
        SwitchCompat swt = findViewById(R.id.switch_skip_all);
        RadioGroup rg = findViewById(R.id.rg_skip_mode);
        TextView headLabel = findViewById(R.id.tv_head_label);
        TextView tailLabel = findViewById(R.id.tv_tail_label);
        View headLabels = findViewById(R.id.layout_head_custom_labels);
        View tailLabels = findViewById(R.id.layout_tail_custom_labels);
        View headSeek = findViewById(R.id.seekbar_head);
        View tailSeek = findViewById(R.id.seekbar_tail);
        TextView sharedHint = findViewById(R.id.tv_shared_hint);
        TextView manualHint = findViewById(R.id.tv_manual_hint);

        boolean enabled = swt != null && swt.isChecked();
        boolean isManual = rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual;

        int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
        // When no video id can be resolved, -1 is passed to getMode as is.
        boolean hasLocalMode = SkipLocal.getMode(getContext(), vodId) != null;
        // 无共享规则且本地未记录模式时，隐藏模式选择并只显示手动面板
        boolean manualOnly = manualOnlyNoShared && !hasLocalMode;
        if (rg != null) {
            if (manualOnly) {
                rg.setVisibility(View.GONE);
            } else {
                // With the switch off the mode group is hidden, and every panel below is hidden
                // too because both visibility flags require enabled.
                rg.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        }
        // 可见性：
        // - 手动模式或仅手动视图：显示自定义拖动条与提示
        // - 共享模式：显示共享时长提示
        int customVisible = (enabled && (manualOnly || isManual)) ? View.VISIBLE : View.GONE;
        int sharedHintVisible = (enabled && !isManual && !manualOnly) ? View.VISIBLE : View.GONE;

        if (headLabel != null) {
            headLabel.setVisibility(customVisible);
        }
        if (tailLabel != null) {
            tailLabel.setVisibility(customVisible);
        }
        if (headLabels != null) {
            headLabels.setVisibility(customVisible);
        }
        if (headSeek != null) {
            headSeek.setVisibility(customVisible);
        }
        if (tailLabels != null) {
            tailLabels.setVisibility(customVisible);
        }
        if (tailSeek != null) {
            tailSeek.setVisibility(customVisible);
        }
        if (manualHint != null) {
            manualHint.setVisibility(customVisible);
        }
        if (sharedHint != null) {
            sharedHint.setVisibility(sharedHintVisible);
        }
        // 根据当前状态更新上传控件显隐
        updateUploadVisibility();

        // 当共享模式可见时，主动获取/显示共享时长
        if (sharedHintVisible == View.VISIBLE) {
            // Each refresh that shows the shared hint starts a new backend lookup, so repeated
            // refreshes send repeated requests.
            fetchAndShowSharedRuleIfNeeded();
        }
    }


    private void updateUploadVisibility() {
        // The instanceof check also handles a missing view, since null is not an instance.
        View uploadEntry = findViewById(R.id.btn_upload_all);
        if (uploadEntry instanceof TextView) {
            TextView uploadTV = (TextView) uploadEntry;
            // 只绑定一次点击事件，避免重复累积导致重复触发
            if (uploadTV.getTag() == null) {
                uploadTV.setTag(Boolean.TRUE);
                uploadTV.setOnClickListener(v -> onUploadButtonClick());
            }
            SwitchCompat swt = findViewById(R.id.switch_skip_all);
            RadioGroup rg = findViewById(R.id.rg_skip_mode);
            boolean enabled = swt != null && swt.isChecked();
            boolean isManual = rg != null && rg.getCheckedRadioButtonId() == R.id.rb_mode_manual;
            // 显示时：总开关开启 && 手动模式
            boolean visible = enabled && isManual;
            // 如果远端有共享规则，则不显示上传入口，除非正在审核（pending>0）
            if (hasSharedRuleRemote != null && hasSharedRuleRemote && pendingSubmissionId <= 0) {
                visible = false;
            }
            uploadEntry.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The style and label are applied even when the button is hidden, so it is correct
            // when it next appears.
            applyUploadButtonStyle(pendingSubmissionId > 0, pendingSubmissionId > 0 ? "已上传，审核中..." : "上传配置");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before any findViewById below, which returns null otherwise.
        setContentView(R.layout.dialog_more_settings);

        Window window = getWindow();
        if (window != null) {
            // The window background is cleared and the decor padding is set to 0 so the layout's
            // own background reaches the screen edges.
            window.setBackgroundDrawable(null);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            WindowManager.LayoutParams lp = window.getAttributes();
            // Fixed width in pixels from panelWidthDp, full height, docked to the end side, giving
            // a side panel.
            lp.width = dp2px(getContext(), panelWidthDp);
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.END;
            lp.x = 0;
            lp.y = 0;
            // Lets the panel draw under the status and navigation bars across the full screen
            // height.
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            window.setAttributes(lp);
            window.setWindowAnimations(R.style.SlideDialogAnimation);
        }

        setCancelable(true);
        // Tapping outside the panel closes it, like the close icon.
        setCanceledOnTouchOutside(true);

        ImageView close = findViewById(R.id.iv_close);
        if (close != null) {
            close.setOnClickListener(v -> dismiss());
        }

        // 定时时间选项条
        TextView optOff = findViewById(R.id.opt_timer_off);
        TextView opt1 = findViewById(R.id.opt_timer_one);
        TextView opt30 = findViewById(R.id.opt_timer_30);
        TextView opt60 = findViewById(R.id.opt_timer_60);
        TextView opt90 = findViewById(R.id.opt_timer_90);

        TextView[] opts = {optOff, opt1, opt30, opt60, opt90};
        // The chip row is wired only when the off chip exists; otherwise no timer listeners are
        // attached and no initial selection is applied.
        if (optOff != null) {
            for (TextView tv : opts) {
                if (tv != null) {
                    tv.setOnClickListener(v -> {
                        // 单选背景更新
                        for (TextView one : opts) {
                            if (one != null) {
                                one.setBackgroundResource(R.drawable.bg_chip_unselected_5dp);
                                one.setTextColor(Color.WHITE);
                            }
                        }
                        tv.setBackgroundResource(R.drawable.bg_chip_selected_5dp);
                        tv.setTextColor(Color.BLACK);
                        // The listener is not called while isApplyingInitial is set, so opening
                        // the dialog does not report the current timer back to the caller.
                        if (timerListener != null && !isApplyingInitial) {
                            int minutes = 0;
                            int id = tv.getId();
                            // Encodes the chip as minutes: one episode is -1, off and unknown ids
                            // are 0.
                            if (id == R.id.opt_timer_one) minutes = -1;
                            else if (id == R.id.opt_timer_30) minutes = 30;
                            else if (id == R.id.opt_timer_60) minutes = 60;
                            else if (id == R.id.opt_timer_90) minutes = 90;
                            timerListener.onTimerSelected(minutes);
                        }
                    });
                }
            }
            // 应用初始选中态（但不回调外部，避免重复触发）
            isApplyingInitial = true;
            applyInitialTimerSelection(opts);
            isApplyingInitial = false;
        }

        // 缓冲设置
        initBufferSettings();

        // 自动跳过设置
        View headLabels = findViewById(R.id.layout_head_custom_labels);
        View headSeek = findViewById(R.id.seekbar_head);
        TextView headValue = findViewById(R.id.tv_head_value);
        View tailLabels = findViewById(R.id.layout_tail_custom_labels);
        View tailSeek = findViewById(R.id.seekbar_tail);
        TextView tailValue = findViewById(R.id.tv_tail_value);
        RadioGroup skipMode = findViewById(R.id.rg_skip_mode);
        TextView headLabel = findViewById(R.id.tv_head_label);
        TextView tailLabel = findViewById(R.id.tv_tail_label);

        SwitchCompat switchAll = findViewById(R.id.switch_skip_all);
        if (switchAll != null) {
            // Persists first, so the visibility refresh and any backend query it starts read the
            // saved state.
            switchAll.setOnCheckedChangeListener((btn, isChecked) -> {
                // 持久化开关状态
                persistToggleEnabled(isChecked);
                updateSkipUiVisibility();
            });
        }
        if (skipMode != null) {
            skipMode.setOnCheckedChangeListener((grp, checkedId) -> {
                // The mode is saved with SkipConfig and the visibility is refreshed before it is
                // stored with SkipLocal.saveMode; that local record later turns off the
                // manual-only view.
                persistMode();
                updateSkipUiVisibility();
                // 保存模式选择（本地缓存，即使审核中也保存）
                try {
                    int vodId = contextVodId > 0 ? contextVodId : obtainVodIdFromActivity();
                    if (vodId > 0) {
                        boolean isManual = checkedId == R.id.rb_mode_manual;
                        SkipLocal.saveMode(getContext(), vodId, isManual);
                    }
                } catch (Throwable ignore) {
                }
            });
        }

        // 恢复UI状态
        restoreSkipUiState();
        // 先加载本地未审核缓存，然后立即刷新UI状态（避免首次进入不显示）
        loadPendingSubmissionLocal();
        updateSkipUiVisibility();
        // 再拉取远端审核状态以覆盖本地缓存
        fetchPendingSubmissionFromServer();
        // 并拉取共享时长提示
        fetchAndShowSharedRuleIfNeeded();
        // 尝试恢复上次用户选择的模式
        tryRestorePreferredMode();
        // 使用远端规则判定共享规则存在性并据此调整 UI（保留本地手动选择）
        checkHasSharedRuleAndAdjustUi();

        // 数值标签随滑块位置移动
        if (headSeek instanceof SeekBar && headValue != null) {
            ((SeekBar) headSeek).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    headValue.setText(progress + "s");
                    View headCard = (View) headValue.getParent();
                    int w = headCard.getWidth();
                    int max = seekBar.getMax();
                    int padding = 0;
                    int track = Math.max(0, w - headValue.getWidth());
                    int left = (int) (track * (progress * 1.0f / (max <= 0 ? 1 : max)));
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) headValue.getLayoutParams();
                    lp.leftMargin = Math.max(0, padding + left);
                    headValue.setLayoutParams(lp);
                    // 即时保存（手动模式下生效）
                    persistSeekSeconds(true, progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if (tailSeek instanceof SeekBar && tailValue != null) {
            ((SeekBar) tailSeek).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    tailValue.setText(progress + "s");
                    View tailCard = (View) tailValue.getParent();
                    int w = tailCard.getWidth();
                    int max = seekBar.getMax();
                    int padding = 0;
                    int track = Math.max(0, w - tailValue.getWidth());
                    int left = (int) (track * (progress * 1.0f / (max <= 0 ? 1 : max)));
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tailValue.getLayoutParams();
                    lp.leftMargin = Math.max(0, padding + left);
                    tailValue.setLayoutParams(lp);
                    // 即时保存（手动模式下生效）
                    persistSeekSeconds(false, progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * Read only in onCreate; setting it after the dialog is created does not change the
     * highlighted chip.
     */
    public MoreSettingsDialog setInitialTimerMinutes(int minutes) {
        this.initialTimerMinutes = minutes;
        return this;
    }

    /**
     * Fluent setter; passing null turns off callbacks.
     */
    public MoreSettingsDialog setOnTimerSelectedListener(OnTimerSelectedListener listener) {
        this.timerListener = listener;
        return this;
    }

    /**
     * Read only in onCreate when the window width is set.
     */
    public MoreSettingsDialog setPanelWidthDp(int widthDp) {
        this.panelWidthDp = widthDp;
        return this;
    }

    /**
     * 设置上下文，用于持久化与远端提交
     */
    public MoreSettingsDialog setVodContext(int vodId, int episodeIndex) {
        this.contextVodId = vodId;
        this.contextEpisodeIndex = episodeIndex;
        return this;
    }

    public MoreSettingsDialog setSource(String source) {
        // Null or empty is ignored, so an earlier value or "default" stays in place.
        if (source != null && !source.isEmpty()) {
            this.contextSource = source;
        }
        return this;
    }
}
