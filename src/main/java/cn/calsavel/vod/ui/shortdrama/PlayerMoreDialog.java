/*
 * Bottom sheet of player options: speed, quality, sleep timer, clean screen and report. It starts
 * from the caller's current speed, quality and sleep minutes and builds its rows in onCreate.
 * After each choice it updates its own field, redraws the selection marks and notifies the
 * MoreMenuListener. The listener is optional, since every callback checks it for null, and report
 * falls back to a local acknowledgement toast. Clean screen and report dismiss the sheet before
 * notifying.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import cn.calsavel.vod.R;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * 更多操作 BottomSheet：播放倍速、画质、清屏、定时关闭、影片举报
 */
public class PlayerMoreDialog extends BottomSheetDialog {

    public interface MoreMenuListener {
        void onSpeedChanged(float speed, String label);
        void onQualityChanged(String qualityLabel);
        void onSleepTimerChanged(int minutes);
        void onCleanScreen();
        void onReport();
    }

    /**
     * SPEED_VALUES and SPEED_LABELS are parallel by index and must keep the order of the six
     * buttons in bindSpeedButtons, because a click's index picks both the value and the label.
     */
    public static final float[] SPEED_VALUES = {0.75f, 1f, 1.25f, 1.5f, 2f, 3f};
    public static final String[] SPEED_LABELS = {"0.75x", "1x", "1.25x", "1.5x", "2x", "3x"};
    /**
     * Index order matches the four quality buttons; the label itself is what gets stored and
     * reported as the quality.
     */
    public static final String[] QUALITY_LABELS = {"自动", "480P", "720P", "1080P"};

    public final MoreMenuListener listener;
    public float speed;
    public String quality;
    /**
     * 0 means off, -1 means after the current episode, and any other value is a number of minutes,
     * following the choices in showSleepTimerDialog.
     */
    public int sleepMinutes;
    /**
     * Assigned in onCreate and null before that, which is why the refresh methods check for null.
     */
    public TextView[] speedViews;
    public TextView[] qualityViews;
    public TextView sleepDescView;

    public PlayerMoreDialog(@NonNull Context context,
                            float currentSpeed,
                            String currentQuality,
                            int currentSleepMinutes,
                            MoreMenuListener listener) {
        super(context, R.style.BottomSheetDialogStyle);
        this.speed = currentSpeed;
        // A null quality falls back to the same text as QUALITY_LABELS[0], so the first quality
        // button shows as selected.
        this.quality = currentQuality != null ? currentQuality : "自动";
        this.sleepMinutes = currentSleepMinutes;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_short_drama_more, null);
        setContentView(root);

        // Clears the background of the Material bottom-sheet container (design_bottom_sheet) so
        // the inflated layout's own background shows.
        if (getWindow() != null) {
            View bottomSheet = getWindow().findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
        }

        bindSpeedButtons(root);
        bindQualityButtons(root);
        bindCleanScreen(root);
        bindSleepTimer(root);
        bindReport(root);

        // 初始化选中状态
        refreshSpeedViews();
        refreshQualityViews();
        refreshSleepDesc();
    }

    public final void bindSpeedButtons(View root) {
        speedViews = new TextView[]{
                root.findViewById(R.id.btn_speed_075),
                root.findViewById(R.id.btn_speed_10),
                root.findViewById(R.id.btn_speed_125),
                root.findViewById(R.id.btn_speed_15),
                root.findViewById(R.id.btn_speed_20),
                root.findViewById(R.id.btn_speed_30)
        };
        // A button that findViewById does not find stays null and is skipped, here and in
        // refreshSpeedViews.
        for (int i = 0; i < speedViews.length; i++) {
            final int index = i;
            TextView tv = speedViews[i];
            if (tv != null) {
                tv.setOnClickListener(v -> onSpeedClick(index, v));
            }
        }
    }

    public final void bindQualityButtons(View root) {
        qualityViews = new TextView[]{
                root.findViewById(R.id.btn_quality_auto),
                root.findViewById(R.id.btn_quality_480),
                root.findViewById(R.id.btn_quality_720),
                root.findViewById(R.id.btn_quality_1080)
        };
        for (int i = 0; i < qualityViews.length; i++) {
            final int index = i;
            TextView tv = qualityViews[i];
            if (tv != null) {
                tv.setOnClickListener(v -> onQualityClick(index, v));
            }
        }
    }

    public final void bindSleepTimer(View root) {
        View llSleep = root.findViewById(R.id.ll_more_sleep_timer);
        sleepDescView = root.findViewById(R.id.tv_more_sleep_desc);
        if (llSleep != null) {
            llSleep.setOnClickListener(this::onSleepTimerClick);
        }
    }

    public final void bindCleanScreen(View root) {
        View llClean = root.findViewById(R.id.ll_more_clean_screen);
        if (llClean != null) {
            llClean.setOnClickListener(this::onCleanScreenClick);
        }
    }

    public final void bindReport(View root) {
        View llReport = root.findViewById(R.id.ll_more_report);
        if (llReport != null) {
            llReport.setOnClickListener(this::onReportClick);
        }
    }

    private void onSpeedClick(int index, View ignored) {
        speed = SPEED_VALUES[index];
        refreshSpeedViews();
        if (listener != null) {
            listener.onSpeedChanged(speed, SPEED_LABELS[index]);
        }
    }

    private void onQualityClick(int index, View ignored) {
        quality = QUALITY_LABELS[index];
        refreshQualityViews();
        if (listener != null) {
            listener.onQualityChanged(quality);
        }
    }

    private void onSleepTimerClick(View ignored) {
        showSleepTimerDialog();
    }

    private void onCleanScreenClick(View ignored) {
        // Dismisses first, so the sheet is already closing when the listener hides the screen's
        // controls.
        dismiss();
        if (listener != null) {
            listener.onCleanScreen();
        }
    }

    private void onReportClick(View ignored) {
        dismiss();
        if (listener != null) {
            listener.onReport();
        } else {
            Toast.makeText(getContext(), "感谢您的反馈，已将该剧信息提交平台核查", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Preselects the option whose value equals sleepMinutes and defaults to index 0 (off) when
     * none matches, for example 45 minutes. Picking an option stores its value, updates the
     * description, notifies the listener and closes the dialog.
     */
    public final void showSleepTimerDialog() {
        String[] items = {"不开启", "15分钟", "30分钟", "60分钟", "播完本集"};
        // -1 表示播完本集后关闭
        int[] values = {0, 15, 30, 60, -1};
        int checked = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == sleepMinutes) {
                checked = i;
                break;
            }
        }
        new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme)
                .setTitle("定时关闭")
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    sleepMinutes = values[which];
                    refreshSleepDesc();
                    if (listener != null) {
                        listener.onSleepTimerChanged(sleepMinutes);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public final void refreshSpeedViews() {
        if (speedViews == null) return;
        int selectedColor = ContextCompat.getColor(getContext(), R.color.short_drama_capsule_selected_text);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.short_drama_capsule_unselected_text);
        for (int i = 0; i < speedViews.length; i++) {
            TextView tv = speedViews[i];
            if (tv == null) continue;
            // Speeds are floats, so selection uses a 0.05 tolerance instead of equality; a current
            // speed of 1.26 still marks 1.25 as selected.
            boolean selected = Math.abs(SPEED_VALUES[i] - speed) < 0.05f;
            // The selected speed gets a check mark appended to its label and bold text, and both
            // states clear the background.
            tv.setText(SPEED_LABELS[i] + (selected ? "  ✓" : ""));
            if (selected) {
                tv.setBackground(null);
                tv.setTextColor(selectedColor);
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setBackground(null);
                tv.setTextColor(unselectedColor);
                tv.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    public final void refreshQualityViews() {
        if (qualityViews == null) return;
        int selectedColor = ContextCompat.getColor(getContext(), R.color.short_drama_capsule_selected_text);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.short_drama_capsule_unselected_text);
        for (int i = 0; i < qualityViews.length; i++) {
            TextView tv = qualityViews[i];
            if (tv == null) continue;
            // Matching ignores case, so a stored "1080p" still selects the 1080P button.
            boolean selected = QUALITY_LABELS[i].equalsIgnoreCase(quality);
            if (selected) {
                tv.setBackgroundResource(R.drawable.bg_short_drama_capsule_item_selected);
                tv.setTextColor(selectedColor);
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setBackground(null);
                tv.setTextColor(unselectedColor);
                tv.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    public final void refreshSleepDesc() {
        if (sleepDescView == null) return;
        // -1 is checked first because the <= 0 branch would otherwise label it as off. Other
        // non-positive values show off, and positive values show minutes formatted in the default
        // locale.
        if (sleepMinutes == -1) {
            sleepDescView.setText("播完本集");
        } else if (sleepMinutes <= 0) {
            sleepDescView.setText("不开启");
        } else {
            sleepDescView.setText(String.format(Locale.getDefault(), "%d分钟", sleepMinutes));
        }
    }
}
