/*
 * Runs a landscape full-screen controller on top of the gesture-aware base controller: it inflates
 * its layout, finds its views, and turns touches into long-press 2x playback, brightness and
 * volume HUDs, tap-to-toggle control bars, and slide-in drawers for comments, episodes, speed,
 * quality and more settings. Touches reach dispatchTouchEvent first, then onTouchEvent and the
 * base gesture callbacks, and they all share flag fields (seeking, speedBoosting,
 * pendingLongPress, gestureAdjusting, suppressTap, skipNextTap, mShowing). Every timed behaviour
 * is a Runnable posted on this view and removed before it is posted again, so at most one copy of
 * each is pending. The host calls bindItem and setEpisodes to supply content and receives user
 * actions through ControllerCallback. Lock mode hides everything except the lock button, which is
 * shown for three seconds on each touch.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavel.av.play.ModernGestureView;
import cn.calsavel.vod.R;
import cn.calsavel.vod.bean.ShortDramaFeedBean;

import xyz.doikki.videocontroller.component.GestureView;
import xyz.doikki.videoplayer.controller.GestureVideoController;
import xyz.doikki.videoplayer.controller.MediaPlayerControl;
import com.dueeeke.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.util.PlayerUtils;

import app.media.CountFormatter;
import app.auth.ThemeColorHelper;
import theme.ThemeFallback;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 短剧横屏全屏控制器：长按 2 倍速、亮度/音量 HUD、侧边抽屉（评论、选集、倍速、画质、更多）与锁屏。
 */
public class ShortDramaLandscapeController extends GestureVideoController
        implements View.OnClickListener, ShortDramaProgressBar.OnSeekListener {

    /**
     * Delay before the control bars hide themselves; used by show(), by the end of a touch, and
     * after each click.
     */
    public static final int AUTO_HIDE_DELAY_MS = 4000;
    /**
     * Time from ACTION_DOWN on the video area to the start of the 2x speed boost, if the finger
     * has not moved more than 25dp by then.
     */
    public static final int LONG_PRESS_DELAY_MS = 300;
    /**
     * Index i of this array is the speed for speedButtons[i]; the button lookup order in bindViews
     * must match this order.
     */
    public static final float[] SPEED_OPTIONS = new float[]{
            3.0f, 2.0f, 1.5f, 1.25f, 1.0f, 0.75f
    };

    /**
     * View references from initView and bindViews; any of them is null when the layout lacks the
     * id, which is why nearly every use is null-checked.
     */
    public LinearLayout topBar;
    public ImageView backButton;
    public TextView titleView;
    public TextClock sysTimeClock;
    public ImageView wifiIcon;
    public TextView batteryText;
    public ImageView batteryIcon;
    public ImageView moreButton;
    public ImageView brightnessButton;
    public LinearLayout rightControls;
    public ImageView lockButton;
    public ImageView volumeButton;
    public ImageView centerPlayButton;
    public LinearLayout bottomArea;
    public View bottomActions;
    public ImageView playPauseButton;
    public TextView dragTimeBubble;
    public TextView currentTimeView;
    public ShortDramaProgressBar progressBar;
    public TextView totalTimeView;
    public View speed2xHud;
    public TextView speed2xArrow;
    public TextView speed2xLabel;
    /**
     * The brightness and volume HUDs are cards whose fill view height is set to a share of the
     * card height equal to the level percentage.
     */
    public CardView brightnessHud;
    public View brightnessFill;
    public ImageView brightnessHudIcon;
    public CardView volumeHud;
    public View volumeFill;
    public ImageView volumeHudIcon;

    // 抽屉与设置项控件引用
    public TextView qualityCurrentActual;
    public TextView scaleDefaultButton;
    public TextView scale16x9Button;
    public TextView scaleCropButton;
    public View quality1080pRow;
    public View quality720pRow;
    public View quality480pRow;
    public View qualityAutoRow;
    public TextView quality1080pText;
    public TextView quality1080pCheck;
    public TextView quality720pText;
    public TextView quality720pCheck;
    public TextView quality480pText;
    public TextView quality480pCheck;
    public TextView qualityAutoText;
    public TextView qualityAutoCheck;
    public TextView sleepOffButton;
    public TextView sleep15Button;
    public TextView sleep30Button;
    public TextView sleep60Button;
    public View copyLinkRow;
    public View feedbackRow;
    public View drawerMask;
    public FrameLayout commentsDrawer;
    /**
     * Created only when the comments drawer exists in the layout; onCommentClick falls back to the
     * host callback when it is null.
     */
    public LandscapeCommentPanel commentsController;
    public FrameLayout episodesDrawer;
    public TextView drawerTitle;
    public ImageView episodesCloseButton;
    public RecyclerView episodesRecycler;
    public FrameLayout speedDrawer;
    public ImageView speedDrawerClose;
    /**
     * Parallel to SPEED_OPTIONS; entries may be null when a button id is missing.
     */
    public TextView[] speedButtons;
    public FrameLayout qualityDrawer;
    public ImageView qualityDrawerClose;
    public FrameLayout moreDrawer;
    public ImageView moreDrawerClose;

    // 底部操作区 + 互动控件
    public LinearLayout likeLayout;
    public ImageView likeIcon;
    public TextView likeCountView;
    public LinearLayout commentLayout;
    public TextView commentCountView;
    public LinearLayout favoriteLayout;
    public ImageView favoriteIcon;
    public TextView favoriteCountView;
    public TextView speedView;
    public TextView qualityView;
    public TextView episodesView;

    /**
     * Episode count derived from the item in bindItem; getTotalEpisodes uses it only while
     * episodeList is null or empty.
     */
    public int totalEpisodeCount = 1;
    public ShortDramaFeedBean.Item currentItem;
    /**
     * Supplied by setEpisodes; may be null, and may be shorter than the grid count, in which case
     * grid cells bind with no Episode.
     */
    public List<ShortDramaFeedBean.Episode> episodeList;
    /**
     * Looked up first by the episode id as a string, then by the episode number as a string.
     */
    public Map<String, ShortDramaFeedBean.Access> episodeAccessMap;
    /**
     * Zero-based; compared with adapter positions to highlight the current episode.
     */
    public int currentEpisodeIndex = 0;
    public ControllerCallback controllerCallback;
    /**
     * Non-null exactly while a receiver is registered; registerBatteryAndNetworkReceiver returns
     * early on a second call and onDetachedFromWindow clears it.
     */
    public BroadcastReceiver batteryReceiver;

    /**
     * Every poster removes this first, so at most one auto-hide is ever queued. Set in initView,
     * which runs inside the base constructor before field initialisers.
     */
    public Runnable hideRunnable;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, show, hide,
     * syncProgress and updateProgress do nothing, so a drag is not overwritten by playback ticks.
     */
    public boolean seeking = false;
    public boolean wasPlayingBeforeSeek = false;

    /**
     * Written by setScreenBrightness with the value applied to the window; -1 until the first
     * brightness drag.
     */
    public float savedBrightness = -1f;
    public float currentSpeed = 1.0f;
    /**
     * Speed restored when the long-press boost ends; captured from currentSpeed, or 1.0 if that is
     * not positive.
     */
    public float speedBeforeBoost = 1.0f;
    /**
     * Whether playback was running when the boost began; a boost started while paused plays the
     * video, and stopSpeedBoost pauses it again.
     */
    public boolean wasPlayingBeforeBoost = true;
    public boolean speedBoosting = false;

    // 设置与缓存状态
    public int scaleType = VideoView.SCREEN_SCALE_DEFAULT; // SCREEN_SCALE_DEFAULT: 默认适应, SCREEN_SCALE_16_9: 16:9 标准, SCREEN_SCALE_CENTER_CROP: 铺满全屏
    /**
     * Label shown on the quality button; one of 1080P, 720P, 480P or 自动, and refreshQualityText
     * replaces 自动 with the detected label.
     */
    public String selectedQuality = "720P"; // 初始手选为 720P，区别于真实物理码率
    /**
     * Last result of detectQualityLabel; may also be 540P, which matches no quality row.
     */
    public String detectedQuality = "720P"; // 记录运行期流真实的解析度探测
    public int sleepMinutes = 0; // 默认 0: 关闭定时，15, 30, 60
    /**
     * Non-null while a sleep timer has been scheduled; cleared when the timer is replaced, turned
     * off, or the view is detached.
     */
    public Runnable sleepTimerRunnable;

    // 触摸事件识别缓存
    public float touchDownX;
    public float touchDownY;
    public long touchDownTime;
    /**
     * Set when a short tap closes a HUD in onTouchEvent so the onSingleTapConfirmed that follows
     * does not also toggle the control bars.
     */
    public boolean suppressTap = false;
    /**
     * True while longPressRunnable is queued; any move past the threshold, release, HUD gesture or
     * lock clears it together with the queued Runnable.
     */
    public boolean pendingLongPress = false;
    /**
     * Set when a boost starts so the tap or double-tap callbacks produced by the release are
     * swallowed; cleared on every new ACTION_DOWN.
     */
    public boolean skipNextTap = false;
    /**
     * Set by showGestureHud for the duration of a brightness or volume adjustment; makes
     * isHudShowing true even before a HUD is visible.
     */
    public boolean gestureAdjusting = false;
    /**
     * Captures mShowing at the moment a HUD gesture starts so updateControlsVisibility can bring
     * the bars back only if they were visible before.
     */
    public boolean hudWasShowing = false;

    public final Runnable longPressRunnable = () -> startSpeedBoost();
    public final Runnable hideHudRunnable = () -> hideHudsAnimated();
    // 播放中每 500ms 同步一次进度
    public final Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            syncProgress();
            if (mControlWrapper != null && mControlWrapper.isPlaying()) {
                postDelayed(this, 500L);
            }
        }
    };

    public ShortDramaLandscapeController(@NonNull Context context) {
        super(context);
    }

    public ShortDramaLandscapeController(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortDramaLandscapeController(@NonNull Context context,
                                         @Nullable AttributeSet attrs,
                                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        // The layout must contain every id looked up in initView and bindViews; a missing id
        // leaves that field null and its feature inert.
        return R.layout.layout_short_drama_landscape_controller;
    }

    @Override
    public void initView() {
        // Base setup runs first, then the gesture components are added and the views looked up.
        super.initView();
        // This runs inside the base constructor, before this class's field initialisers: set
        // what the first show and the initial speed and quality marks below read.
        hideRunnable = this::hide;
        currentSpeed = 1.0f;
        selectedQuality = "720P";

        // Any exception while building this component means it is not added; the GestureHudView
        // below is still added so HUD callbacks keep working.
        try {
            // Its brightness and volume callbacks do nothing, so the adjustments are shown only
            // through this controller's own HUDs.
            ModernGestureView modernGestureView = new ModernGestureView(getContext()) {
                @Override
                public void onBrightnessChange(int percent) {
                }

                @Override
                public void onVolumeChange(int percent) {
                }
            };
            // 隐藏其自带的亮度、音量面板，改由本控制器的 HUD 显示
            View brightnessPanel = modernGestureView.findViewById(R.id.pb_brightness);
            if (brightnessPanel != null && brightnessPanel.getParent() instanceof View) {
                ((View) brightnessPanel.getParent()).setVisibility(GONE);
            }
            View volumePanel = modernGestureView.findViewById(R.id.pb_volume);
            if (volumePanel != null && volumePanel.getParent() instanceof View) {
                ((View) volumePanel.getParent()).setVisibility(GONE);
            }
            addControlComponent(modernGestureView);
        } catch (Exception ignored) {
        }
        // An invisible component that turns brightness, volume and seek gestures from the base
        // gesture handling into calls on this controller's HUD methods.
        addControlComponent(new GestureHudView(getContext()));

        // Turns on gestures outside full screen and lets horizontal swipes change position.
        setEnableInNormal(true);
        setGestureEnabled(true);
        setCanChangePosition(true);

        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The controller is its own touch listener, so touches on empty video area reach the base
        // gesture handling.
        setOnTouchListener(this);

        topBar = findViewById(R.id.ll_landscape_top_bar);
        backButton = findViewById(R.id.iv_landscape_back);
        titleView = findViewById(R.id.tv_landscape_title);
        sysTimeClock = findViewById(R.id.tc_landscape_sys_time);
        wifiIcon = findViewById(R.id.iv_landscape_wifi);
        batteryText = findViewById(R.id.tv_landscape_battery);
        batteryIcon = findViewById(R.id.iv_landscape_battery_icon);
        moreButton = findViewById(R.id.iv_landscape_more);
        brightnessButton = findViewById(R.id.iv_landscape_brightness);
        rightControls = findViewById(R.id.ll_landscape_right_controls);
        lockButton = findViewById(R.id.iv_landscape_lock);
        volumeButton = findViewById(R.id.iv_landscape_volume);
        centerPlayButton = findViewById(R.id.iv_landscape_center_play);
        bottomArea = findViewById(R.id.ll_landscape_bottom_area);
        bottomActions = findViewById(R.id.rl_landscape_bottom_actions);
        playPauseButton = findViewById(R.id.iv_landscape_play_pause);
        dragTimeBubble = findViewById(R.id.tv_landscape_drag_time_bubble);
        currentTimeView = findViewById(R.id.tv_landscape_current_time);
        progressBar = findViewById(R.id.pb_landscape_progress);
        totalTimeView = findViewById(R.id.tv_landscape_total_time);
        speed2xHud = findViewById(R.id.ll_landscape_speed_2x_hud);
        speed2xArrow = findViewById(R.id.tv_landscape_speed_2x_arrow);
        speed2xLabel = findViewById(R.id.tv_landscape_speed_2x_label);
        qualityCurrentActual = findViewById(R.id.tv_quality_current_actual);

        // The theme color is read once here for the 2x label; other places call getThemeColor
        // again each time they style a view.
        int themeColor = getThemeColor();
        if (speed2xArrow != null) speed2xArrow.setTextColor(themeColor);
        if (speed2xLabel != null) speed2xLabel.setTextColor(themeColor);

        brightnessHud = findViewById(R.id.cv_landscape_brightness_hud);
        brightnessFill = findViewById(R.id.v_landscape_brightness_fill);
        brightnessHudIcon = findViewById(R.id.iv_landscape_brightness_hud_icon);
        volumeHud = findViewById(R.id.cv_landscape_volume_hud);
        volumeFill = findViewById(R.id.v_landscape_volume_fill);
        volumeHudIcon = findViewById(R.id.iv_landscape_volume_hud_icon);

        if (brightnessButton != null) {
            brightnessButton.setImageResource(R.drawable.ic_short_drama_brightness);
        }
        if (lockButton != null) {
            lockButton.setImageResource(R.drawable.ic_short_drama_unlock);
        }
        if (volumeButton != null) {
            volumeButton.setImageResource(R.drawable.ic_short_drama_volume);
        }
        if (centerPlayButton != null) {
            centerPlayButton.setImageResource(R.drawable.ic_short_drama_pause_huge);
        }

        // One listener instance is shared by the button and its HUD, so a drag that starts on
        // either adjusts brightness; the listener's start position and moved flag are per gesture
        // and are reset on every ACTION_DOWN.
        View.OnTouchListener brightnessTouchListener = createBrightnessTouchListener();
        if (brightnessButton != null) {
            brightnessButton.setOnTouchListener(brightnessTouchListener);
        }
        if (brightnessHud != null) {
            brightnessHud.setOnTouchListener(brightnessTouchListener);
        }

        View.OnTouchListener volumeTouchListener = createVolumeTouchListener();
        if (volumeButton != null) {
            volumeButton.setOnTouchListener(volumeTouchListener);
        }
        if (volumeHud != null) {
            volumeHud.setOnTouchListener(volumeTouchListener);
        }

        likeLayout = findViewById(R.id.ll_landscape_like);
        likeIcon = findViewById(R.id.iv_landscape_like);
        likeCountView = findViewById(R.id.tv_landscape_like_count);
        commentLayout = findViewById(R.id.ll_landscape_comment);
        commentCountView = findViewById(R.id.tv_landscape_comment_count);
        favoriteLayout = findViewById(R.id.ll_landscape_favorite);
        favoriteIcon = findViewById(R.id.iv_landscape_favorite);
        favoriteCountView = findViewById(R.id.tv_landscape_favorite_count);
        speedView = findViewById(R.id.tv_landscape_speed);
        qualityView = findViewById(R.id.tv_landscape_quality);
        episodesView = findViewById(R.id.tv_landscape_episodes);

        // Binds the drawers and styles the speed, quality, scale and sleep options with the
        // default state before any item is bound.
        bindViews();

        if (backButton != null) backButton.setOnClickListener(this);
        if (moreButton != null) moreButton.setOnClickListener(this);
        if (brightnessButton != null) brightnessButton.setOnClickListener(this);
        if (lockButton != null) lockButton.setOnClickListener(this);
        if (volumeButton != null) volumeButton.setOnClickListener(this);
        if (centerPlayButton != null) centerPlayButton.setOnClickListener(this);
        if (playPauseButton != null) playPauseButton.setOnClickListener(this);
        if (likeLayout != null) likeLayout.setOnClickListener(this);
        if (commentLayout != null) commentLayout.setOnClickListener(this);
        if (favoriteLayout != null) favoriteLayout.setOnClickListener(this);
        if (speedView != null) speedView.setOnClickListener(this);
        if (qualityView != null) qualityView.setOnClickListener(this);
        if (episodesView != null) episodesView.setOnClickListener(this);

        // Progress is kept in per-mille units (0..1000); updateProgress, onProgressChanged and
        // onStopTrackingTouch all convert between milliseconds and this range.
        if (progressBar != null) {
            progressBar.setThemeColor(getThemeColor());
            progressBar.setLandscapeMode(true);
            progressBar.setOnSeekBarChangeListener(this);
            progressBar.setMax(1000);
        }

        // Shows the bars for the auto-hide delay as soon as the controller is built.
        updateNetworkStatus();
        show(AUTO_HIDE_DELAY_MS);
    }

    /**
     * Finds the drawer views, wires their option clicks to the handlers below, and applies the
     * initial selection styling; the close buttons and mask all end in dismissDrawers.
     */
    public final void bindViews() {
        drawerMask = findViewById(R.id.view_drawer_mask);
        commentsDrawer = findViewById(R.id.fl_landscape_comments_drawer);
        if (commentsDrawer != null) {
            // The panel gets dismissDrawers as its close action and setCommentCount so a count
            // change inside the panel updates both the item and the label.
            commentsController = new LandscapeCommentPanel(
                    getContext(),
                    commentsDrawer,
                    this::dismissDrawers,
                    this::setCommentCount
            );
        }

        episodesDrawer = findViewById(R.id.fl_landscape_episodes_drawer);
        drawerTitle = findViewById(R.id.tv_drawer_title);
        episodesCloseButton = findViewById(R.id.iv_drawer_close);
        episodesRecycler = findViewById(R.id.rv_landscape_episodes);

        speedDrawer = findViewById(R.id.fl_landscape_speed_drawer);
        speedDrawerClose = findViewById(R.id.iv_speed_drawer_close);
        // The order here must stay in step with SPEED_OPTIONS: 3.0, 2.0, 1.5, 1.25, 1.0, 0.75.
        speedButtons = new TextView[]{
                findViewById(R.id.btn_speed_3_0),
                findViewById(R.id.btn_speed_2_0),
                findViewById(R.id.btn_speed_1_5),
                findViewById(R.id.btn_speed_1_25),
                findViewById(R.id.btn_speed_1_0),
                findViewById(R.id.btn_speed_0_75)
        };

        for (int i = 0; i < SPEED_OPTIONS.length; i++) {
            // Copied into a final local so each lambda captures its own speed.
            final float speed = SPEED_OPTIONS[i];
            if (speedButtons[i] != null) {
                speedButtons[i].setOnClickListener(v -> onSpeedOptionClick(speed, v));
            }
        }
        if (speedDrawerClose != null) {
            speedDrawerClose.setOnClickListener(v -> onSpeedDrawerCloseClick(v));
        }

        // 画质抽屉控件绑定
        qualityDrawer = findViewById(R.id.fl_landscape_quality_drawer);
        qualityDrawerClose = findViewById(R.id.iv_quality_drawer_close);
        quality1080pRow = findViewById(R.id.rl_quality_1080p);
        quality1080pText = findViewById(R.id.tv_quality_1080p_text);
        quality1080pCheck = findViewById(R.id.tv_quality_1080p_check);
        quality720pRow = findViewById(R.id.rl_quality_720p);
        quality720pText = findViewById(R.id.tv_quality_720p_text);
        quality720pCheck = findViewById(R.id.tv_quality_720p_check);
        quality480pRow = findViewById(R.id.rl_quality_480p);
        quality480pText = findViewById(R.id.tv_quality_480p_text);
        quality480pCheck = findViewById(R.id.tv_quality_480p_check);
        qualityAutoRow = findViewById(R.id.rl_quality_auto);
        qualityAutoText = findViewById(R.id.tv_quality_auto_text);
        qualityAutoCheck = findViewById(R.id.tv_quality_auto_check);

        if (quality1080pRow != null) quality1080pRow.setOnClickListener(this::on1080pClick);
        if (quality720pRow != null) quality720pRow.setOnClickListener(this::on720pClick);
        if (quality480pRow != null) quality480pRow.setOnClickListener(this::on480pClick);
        if (qualityAutoRow != null) qualityAutoRow.setOnClickListener(this::onAutoQualityClick);
        if (qualityDrawerClose != null) qualityDrawerClose.setOnClickListener(this::onDismissDrawersClick);

        // 更多设置抽屉控件绑定
        moreDrawer = findViewById(R.id.fl_landscape_more_drawer);
        moreDrawerClose = findViewById(R.id.iv_more_drawer_close);
        scaleDefaultButton = findViewById(R.id.btn_scale_default);
        scale16x9Button = findViewById(R.id.btn_scale_16_9);
        scaleCropButton = findViewById(R.id.btn_scale_crop);
        sleepOffButton = findViewById(R.id.btn_sleep_off);
        sleep15Button = findViewById(R.id.btn_sleep_15);
        sleep30Button = findViewById(R.id.btn_sleep_30);
        sleep60Button = findViewById(R.id.btn_sleep_60);
        copyLinkRow = findViewById(R.id.rl_more_copy_link);
        feedbackRow = findViewById(R.id.rl_more_feedback);

        if (scaleDefaultButton != null) scaleDefaultButton.setOnClickListener(this::onScaleDefaultClick);
        if (scale16x9Button != null) scale16x9Button.setOnClickListener(this::on16x9Click);
        if (scaleCropButton != null) scaleCropButton.setOnClickListener(this::onCropClick);
        if (sleepOffButton != null) sleepOffButton.setOnClickListener(this::onSleepOffClick);
        if (sleep15Button != null) sleep15Button.setOnClickListener(this::onSleep15Click);
        if (sleep30Button != null) sleep30Button.setOnClickListener(this::onSleep30Click);
        if (sleep60Button != null) sleep60Button.setOnClickListener(this::onSleep60Click);
        if (copyLinkRow != null) copyLinkRow.setOnClickListener(this::onCopyLinkClick);
        if (feedbackRow != null) feedbackRow.setOnClickListener(this::onFeedbackClick);
        if (moreDrawerClose != null) moreDrawerClose.setOnClickListener(this::onMoreDrawerCloseClick);
        if (drawerMask != null) drawerMask.setOnClickListener(this::onDrawerMaskClick);
        if (episodesCloseButton != null) episodesCloseButton.setOnClickListener(this::onEpisodesCloseClick);

        // Initial styling: speed 1.0, quality 720P, scale 0 and sleep off, unless state was
        // changed before this call.
        refreshSpeedOptions();
        refreshQualityOptions();
        refreshScaleAndSleepSelection();
    }

    /**
     * Stores the item and index even when the item is null, then stops; a null item leaves the
     * previous title and counts on screen. The episode count uses currentEpisodes when positive,
     * else episodeTotal, never below 1: currentEpisodes 0 and episodeTotal 80 gives 80, both 0
     * gives 1. The title suffix comes from firstEpisode's display name, or 第N集 with N =
     * episodeIndex + 1.
     */
    public void bindItem(ShortDramaFeedBean.Item item, int episodeIndex) {
        this.currentItem = item;
        this.currentEpisodeIndex = episodeIndex;
        if (item == null) {
            return;
        }

        String title = item.content != null && !TextUtils.isEmpty(item.content.title)
                ? item.content.title
                : "精彩短剧";
        totalEpisodeCount = item.content != null
                ? Math.max(1, item.content.currentEpisodes > 0 ? item.content.currentEpisodes : item.content.episodeTotal)
                : 1;
        String epDisplayName = item.firstEpisode != null && !TextUtils.isEmpty(item.firstEpisode.displayName)
                ? item.firstEpisode.displayName
                : "第" + (episodeIndex + 1) + "集";
        if (titleView != null) {
            titleView.setText(String.format("%s %s", title, epDisplayName));
        }

        updateFavoriteState(item.content != null && item.content.isFavorite);
        if (commentCountView != null) {
            commentCountView.setText(CountFormatter.format(item.stats != null ? item.stats.commentCount : 0L));
        }
        // Each bind starts not liked.
        updateLikeState(false);
        if (likeLayout != null) likeLayout.setTag(false);
        updateNetworkStatus();
    }

    /**
     * A null or empty list replaces the fields but leaves totalEpisodeCount and the drawer title
     * as they were. The adapter exists only after the episodes drawer has been opened once, so
     * before that there is nothing to refresh.
     */
    public void setEpisodes(List<ShortDramaFeedBean.Episode> episodes,
                            Map<String, ShortDramaFeedBean.Access> accessMap) {
        this.episodeList = episodes;
        this.episodeAccessMap = accessMap;
        if (episodes != null && !episodes.isEmpty()) {
            totalEpisodeCount = episodes.size();
            if (drawerTitle != null) {
                drawerTitle.setText(String.format(Locale.getDefault(), "选集 (全%d集)", totalEpisodeCount));
            }
            if (episodesRecycler != null && episodesRecycler.getAdapter() != null) {
                episodesRecycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes the grid so the highlight follows the new index.
     */
    public void setCurrentEpisodeIndex(int episodeIndex) {
        this.currentEpisodeIndex = episodeIndex;
        if (episodesRecycler != null && episodesRecycler.getAdapter() != null) {
            episodesRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    public void setControllerCallback(ControllerCallback callback) {
        this.controllerCallback = callback;
    }

    public int getCurrentEpisodeIndex() {
        return currentEpisodeIndex;
    }

    public List<ShortDramaFeedBean.Episode> getEpisodeList() {
        return episodeList;
    }

    public ShortDramaFeedBean.Item getCurrentItem() {
        return currentItem;
    }

    public float getCurrentSpeed() {
        return currentSpeed;
    }

    /**
     * Changes only the stored speed, label and option styling; unlike applySpeed it does not set
     * the player speed, close drawers, call back or toast. 1.0 shows 倍速, 1.5 shows 1.5X and 2.0
     * shows 2X; zero or negative input is ignored.
     */
    public void setCurrentSpeed(float speed) {
        if (speed <= 0f) {
            return;
        }
        currentSpeed = speed;
        if (speedView != null) {
            speedView.setText(speed == 1.0f ? "倍速" : formatSpeed(currentSpeed) + "X");
        }
        refreshSpeedOptions();
    }

    /**
     * The index is updated even when the title cannot be written; an empty episodeTitle falls back
     * to 第N集 with N = episodeIndex + 1.
     */
    public void showEpisodeTitle(int episodeIndex, String episodeTitle) {
        this.currentEpisodeIndex = episodeIndex;
        if (titleView == null || currentItem == null || currentItem.content == null) {
            return;
        }

        String title = !TextUtils.isEmpty(currentItem.content.title)
                ? currentItem.content.title
                : "精彩短剧";
        String epDisplayName = TextUtils.isEmpty(episodeTitle)
                ? "第" + (episodeIndex + 1) + "集"
                : episodeTitle;
        titleView.setText(String.format("%s %s", title, epDisplayName));
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl mediaPlayerControl) {
        super.setMediaPlayer(mediaPlayerControl);
        // Brings the play/pause icons in line with the new player at once.
        syncPlayState();
    }

    @Override
    public void setProgress(int duration, int position) {
        // Progress ticks from the base are routed through updateProgress, which ignores them while
        // seeking or when duration is not positive.
        updateProgress(duration, position);
    }

    @Override
    public void show() {
        show(AUTO_HIDE_DELAY_MS);
    }

    /**
     * The pending hide is cancelled before the guard, so a call blocked by a HUD, boost, drawer or
     * drag still cancels auto-hide. Locked, it only shows the lock hint. A timeout of zero or less
     * shows the bars with no auto-hide.
     */
    public void show(int timeout) {
        removeCallbacks(hideRunnable);
        if (isHudShowing() || speedBoosting || isDrawerShowing() || seeking) {
            return;
        }
        if (!isLocked()) {
            if (topBar != null) topBar.setVisibility(VISIBLE);
            if (bottomArea != null) bottomArea.setVisibility(VISIBLE);
            if (bottomActions != null) bottomActions.setVisibility(VISIBLE);
            if (brightnessButton != null) {
                brightnessButton.setAlpha(1.0f);
                brightnessButton.setVisibility(VISIBLE);
            }
            if (rightControls != null) {
                rightControls.setAlpha(1.0f);
                rightControls.setVisibility(VISIBLE);
            }
            if (lockButton != null) {
                // Unlocked here, so the lock button is reset to its unlocked image.
                lockButton.setImageResource(R.drawable.ic_short_drama_unlock);
                lockButton.setVisibility(VISIBLE);
            }
            if (volumeButton != null) volumeButton.setVisibility(VISIBLE);
            // Runs after mShowing is set, so a paused video shows the center play button with
            // the bars.
            mShowing = true;
            syncPlayState();
            // Queues the auto-hide only after the bars are visible and mShowing is true.
            if (timeout > 0) {
                postDelayed(hideRunnable, timeout);
            }
        } else {
            showLockedHint();
        }
    }

    @Override
    public void hide() {
        removeCallbacks(hideRunnable);
        if (seeking) {
            return;
        }

        if (!isLocked()) {
            if (topBar != null) topBar.setVisibility(GONE);
            if (bottomArea != null) bottomArea.setVisibility(GONE);
            if (brightnessButton != null) brightnessButton.setVisibility(GONE);
            if (rightControls != null) rightControls.setVisibility(GONE);
            if (centerPlayButton != null) centerPlayButton.setVisibility(GONE);
        } else {
            hideLockedControls();
        }
        mShowing = false;
    }

    /**
     * Pause, completion and error all end a boost so 2x is not carried into the next playback, and
     * stop both the local progress loop and the base progress updates. Playing, prepared and
     * buffered restart them and re-detect the stream resolution, since the video size may only be
     * known once playback starts.
     */
    @Override
    public void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        if (playState == VideoView.STATE_PAUSED) {
            stopSpeedBoost();
            stopProgressUpdates();
            stopProgress();
            syncPlayState();
        } else if (playState == VideoView.STATE_PLAYING
                || playState == VideoView.STATE_PREPARED
                || playState == VideoView.STATE_BUFFERED) {
            startProgressUpdates();
            startProgress();
            syncProgress();
            refreshQualityText(); // 检查并探测视频真实解析度
            syncPlayState();
        } else if (playState == VideoView.STATE_PLAYBACK_COMPLETED) {
            stopSpeedBoost();
            stopProgressUpdates();
            stopProgress();
            syncPlayState();
        } else if (playState == VideoView.STATE_ERROR) {
            stopSpeedBoost();
            stopProgressUpdates();
            stopProgress();
            syncPlayState();
        }
    }

    /**
     * Sees every touch before children and onTouchEvent, including touches that land on child
     * buttons. On press it arms the long-press boost only when the press is outside the controls
     * isTouchInControls names, and never while locked, dragging the progress bar, or with a
     * drawer open.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getRawX();
                touchDownY = ev.getRawY();
                touchDownTime = System.currentTimeMillis();
                skipNextTap = false;
                // 按下画面（非控件区域）时启动长按倍速计时
                if (isLocked() || seeking || isDrawerShowing()) {
                    pendingLongPress = false;
                    removeCallbacks(longPressRunnable);
                } else {
                    pendingLongPress = !isTouchInControls(ev);
                    removeCallbacks(longPressRunnable);
                    if (pendingLongPress) {
                        postDelayed(longPressRunnable, LONG_PRESS_DELAY_MS);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dxMove = Math.abs(ev.getRawX() - touchDownX);
                float dyMove = Math.abs(ev.getRawY() - touchDownY);
                float densityMove = getResources().getDisplayMetrics().density;
                // A move past 25dp on either axis cancels a pending boost; once boosting, movement
                // no longer matters and the boost lasts until release.
                if (dxMove > 25f * densityMove || dyMove > 25f * densityMove) {
                    if (!speedBoosting) {
                        pendingLongPress = false;
                        removeCallbacks(longPressRunnable);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pendingLongPress = false;
                removeCallbacks(longPressRunnable);
                // On release during a boost the real event is consumed and a CANCEL copy is sent
                // down instead, so the base gesture handling and child views do not treat the
                // release as a click or tap.
                if (speedBoosting) {
                    stopSpeedBoost();
                    MotionEvent cancelEv = MotionEvent.obtain(ev);
                    cancelEv.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancelEv);
                    // MotionEvent.obtain takes an event from the pool, so the copy is recycled
                    // once dispatched.
                    cancelEv.recycle();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getRawX();
            touchDownY = event.getRawY();
            touchDownTime = System.currentTimeMillis();
            skipNextTap = false;
            // 按下时取消自动隐藏计时
            removeCallbacks(hideRunnable);
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            pendingLongPress = false;
            removeCallbacks(longPressRunnable);
            // A release during a boost ends it and consumes the event.
            if (speedBoosting) {
                stopSpeedBoost();
                return true;
            }

            float dx = Math.abs(event.getRawX() - touchDownX);
            float dy = Math.abs(event.getRawY() - touchDownY);
            long nowTime = System.currentTimeMillis();
            long duration = nowTime - touchDownTime;
            float density = getResources().getDisplayMetrics().density;
            final float GESTURE_THRESHOLD = 24f * density;

            boolean isShortTapGap = (duration < 400L && dx < GESTURE_THRESHOLD && dy < GESTURE_THRESHOLD);

            if (isLocked()) {
                if (isShortTapGap) {
                    showLockedHint();
                } else if (lockButton != null && lockButton.getVisibility() == View.VISIBLE) {
                    // 锁定状态下滑动：锁按钮可见时 3 秒后自动隐藏
                    postDelayed(hideRunnable, 3000);
                }
            } else if (isShortTapGap && isHudShowing()) {
                // HUD 显示时的短按：收起 HUD，并吞掉随后的单击确认
                suppressTap = true;
                resetGestureState();
                show(AUTO_HIDE_DELAY_MS);
            } else if (mShowing && !seeking) {
                // 松手后重新启动 4 秒自动隐藏倒计时
                postDelayed(hideRunnable, AUTO_HIDE_DELAY_MS);
            }
        }
        // The base still receives the event so its gesture detection sees every touch.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isLocked() || speedBoosting) {
            return true;
        }

        // 长按计时中：位移未超过阈值时吞掉本次滑动，超过则取消长按
        if (pendingLongPress) {
            float dx;
            float dy;
            if (e1 != null && e2 != null) {
                dx = Math.abs(e2.getRawX() - e1.getRawX());
                dy = Math.abs(e2.getRawY() - e1.getRawY());
            } else {
                dx = Math.abs(distanceX);
                dy = Math.abs(distanceY);
            }
            float density = getResources().getDisplayMetrics().density;
            final float GESTURE_THRESHOLD = 25f * density;

            if (dx < GESTURE_THRESHOLD && dy < GESTURE_THRESHOLD) {
                return true;
            } else {
                pendingLongPress = false;
                removeCallbacks(longPressRunnable);
            }
        }

        // Auto-hide is cancelled during a scroll; the release path queues it again.
        removeCallbacks(hideRunnable);
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (skipNextTap || speedBoosting) {
            skipNextTap = false;
            return true;
        }
        if (isLocked()) {
            showLockedHint();
            return true;
        }

        if (suppressTap) {
            suppressTap = false;
            return true;
        }

        if (isHudShowing()) {
            // 单击屏幕时立即隐藏并重置 HUD
            resetGestureState();
            show(AUTO_HIDE_DELAY_MS);
            return true;
        }

        if (isDrawerShowing()) {
            // 单击关闭抽屉，并消费本次事件
            dismissDrawers();
            return true;
        }

        if (mShowing) {
            hide();
        } else {
            show(AUTO_HIDE_DELAY_MS);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (skipNextTap || speedBoosting) {
            skipNextTap = false;
            return true;
        }
        if (isLocked()) {
            return true;
        }
        if (mControlWrapper != null) {
            mControlWrapper.togglePlay();
            syncPlayState();
            postDelayed(this::syncPlayState, 50);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        if (!speedBoosting) {
            startSpeedBoost();
        }
    }

    @Override
    public void onStartTrackingTouch(ShortDramaProgressBar seekBar) {
        seeking = true;
        wasPlayingBeforeSeek = mControlWrapper != null && mControlWrapper.isPlaying();
        removeCallbacks(hideRunnable);
        stopFadeOut();

        if (mControlWrapper != null) {
            long duration = mControlWrapper.getDuration();
            long current = mControlWrapper.getCurrentPosition();
            if (dragTimeBubble != null) {
                dragTimeBubble.setVisibility(VISIBLE);
                updateDragTimeBubble(current, duration);
            }
        }

        if (currentTimeView != null) currentTimeView.setVisibility(GONE);
        if (totalTimeView != null) totalTimeView.setVisibility(GONE);
        if (bottomActions != null) bottomActions.setVisibility(INVISIBLE);
        if (topBar != null) topBar.setVisibility(GONE);
        if (brightnessButton != null) brightnessButton.setVisibility(GONE);
        if (rightControls != null) rightControls.setVisibility(GONE);
        if (centerPlayButton != null) centerPlayButton.setVisibility(GONE);
    }

    @Override
    public void onProgressChanged(ShortDramaProgressBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mControlWrapper != null) {
            long duration = mControlWrapper.getDuration();
            if (duration > 0) {
                long targetProgress = (long) (duration * (progress / 1000f));
                updateDragTimeBubble(targetProgress, duration);
                if (currentTimeView != null) {
                    currentTimeView.setText(formatTime(targetProgress));
                }
            }
        }
    }

    @Override
    public void onStopTrackingTouch(ShortDramaProgressBar seekBar) {
        seeking = false;

        if (dragTimeBubble != null) dragTimeBubble.setVisibility(GONE);
        if (currentTimeView != null) currentTimeView.setVisibility(VISIBLE);
        if (totalTimeView != null) totalTimeView.setVisibility(VISIBLE);
        if (bottomActions != null) bottomActions.setVisibility(VISIBLE);
        if (topBar != null) topBar.setVisibility(VISIBLE);
        if (brightnessButton != null) brightnessButton.setVisibility(VISIBLE);
        if (rightControls != null) rightControls.setVisibility(VISIBLE);

        if (mControlWrapper != null) {
            final long duration = mControlWrapper.getDuration();
            if (duration > 0) {
                // With duration 180000 and progress 500 this seeks to 90000ms.
                long newPosition = (long) (duration * (seekBar.getProgress() / 1000f));
                mControlWrapper.seekTo(newPosition);
                if (currentTimeView != null) {
                    currentTimeView.setText(formatTime(newPosition));
                }
            }
            if (wasPlayingBeforeSeek) {
                mControlWrapper.start();
            } else {
                mControlWrapper.pause();
            }
            syncPlayState();
            postDelayed(this::syncPlayState, 50);
        }
        // 拖动结束后控件保持可见，并重新安排自动隐藏
        mShowing = true;
        if (!isLocked()) {
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, AUTO_HIDE_DELAY_MS);
        }
        startFadeOut();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_landscape_back) {
            onBackClick();
            return;
        } else if (id == R.id.iv_landscape_center_play
                || id == R.id.iv_landscape_play_pause) {
            if (mControlWrapper != null) {
                mControlWrapper.togglePlay();
                syncPlayState();
                postDelayed(this::syncPlayState, 50);
            }
        } else if (id == R.id.iv_landscape_lock) {
            toggleLock();
            return;
        } else if (id == R.id.iv_landscape_volume) {
            // 展开音量调节浮层
            AudioManager audioManager = (AudioManager)
                    getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Volume as a rounded-down percentage: 7 of 15 steps is 46; a zero maximum gives
                // 0.
                int percent = maxVolume > 0
                        ? (int) ((currentVolume / (float) maxVolume) * 100)
                        : 0;

                // showGestureHud comes first so the bars are hidden and the other HUD closed
                // before the level is drawn.
                showGestureHud(false);
                showVolumeHud(percent);
                scheduleHideHud(2500L);
            }
        } else if (id == R.id.iv_landscape_brightness) {
            // 展开亮度调节浮层（读取当前 Activity Window 的亮度值）
            float currentBrightness = getScreenBrightness();

            showGestureHud(true);
            showBrightnessHud((int) (currentBrightness * 100));
            scheduleHideHud(2500L);
        } else if (id == R.id.ll_landscape_like) {
            toggleLike();
        } else if (id == R.id.ll_landscape_comment) {
            onCommentClick();
        } else if (id == R.id.ll_landscape_favorite) {
            toggleFavorite();
        } else if (id == R.id.tv_landscape_speed) {
            showSpeedDrawer();
        } else if (id == R.id.tv_landscape_quality) {
            showQualityDrawer();
        } else if (id == R.id.tv_landscape_episodes) {
            showEpisodesDrawer();
        } else if (id == R.id.view_drawer_mask
                || id == R.id.iv_drawer_close
                || id == R.id.iv_speed_drawer_close
                || id == R.id.iv_quality_drawer_close
                || id == R.id.iv_more_drawer_close) {
            dismissDrawers();
        } else if (id == R.id.iv_landscape_more) {
            showMoreDrawer();
        }

        // 剧集列表等侧边栏显示时不调度自动隐藏，与普通 show() 保持一致
        if (!isLocked() && mShowing) {
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, AUTO_HIDE_DELAY_MS);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isDrawerShowing()) {
            dismissDrawers();
            return true;
        }
        if (isLocked()) {
            showLockedHint();
            Toast.makeText(getContext(), "屏幕处于锁定状态，请先点击锁图标解锁", Toast.LENGTH_SHORT).show();
            return true;
        }
        if (mControlWrapper != null && mControlWrapper.isFullScreen()) {
            onBackClick();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerBatteryAndNetworkReceiver();
        startProgressUpdates();
        syncProgress();
        syncPlayState();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopSpeedBoost();
        stopProgressUpdates();
        if (batteryReceiver != null) {
            try {
                getContext().unregisterReceiver(batteryReceiver);
            } catch (Exception ignored) {
            }
            batteryReceiver = null;
        }
        if (sleepTimerRunnable != null) {
            removeCallbacks(sleepTimerRunnable);
            sleepTimerRunnable = null;
            sleepMinutes = 0;
        }
        if (commentsController != null) {
            commentsController.dispose();
        }
    }

    /**
     * Does nothing while locked. Each call cancels the queued HUD hide, so the HUD stays up while
     * values keep arriving; the hide is queued only when the gesture ends. The bars are hidden,
     * and the brightness button and right column are faded to alpha 0 rather than GONE, so they
     * keep their layout and isPointInside still counts them as visible.
     */
    public void showBrightnessHud(int percent) {
        if (isLocked() || brightnessHud == null || brightnessFill == null) {
            return;
        }

        // 重置 HUD 自动隐藏计时器
        removeCallbacks(hideHudRunnable);

        if (topBar != null) topBar.setVisibility(GONE);
        if (bottomArea != null) bottomArea.setVisibility(GONE);
        if (centerPlayButton != null) centerPlayButton.setVisibility(GONE);
        if (brightnessButton != null) brightnessButton.setAlpha(0f);
        if (rightControls != null) rightControls.setAlpha(0f);

        // 隐藏音量面板
        if (volumeHud != null) {
            volumeHud.animate().cancel();
            volumeHud.setVisibility(GONE);
        }

        // The fill height is the percentage of the card height, with 160dp used before the card
        // has been measured: a 440px card at 60% gives a 264px fill.
        int clamped = Math.max(0, Math.min(100, percent));
        brightnessHud.animate().cancel();
        brightnessHud.setAlpha(1f);
        brightnessHud.setVisibility(VISIBLE);

        // 高度未测量出来时按 160dp 计算
        int containerHeight = brightnessHud.getHeight();
        if (containerHeight <= 0) {
            containerHeight = (int) (160 * getResources().getDisplayMetrics().density);
        }

        ViewGroup.LayoutParams fillParams = brightnessFill.getLayoutParams();
        if (fillParams != null) {
            fillParams.height = (int) (containerHeight * (clamped / 100f));
            brightnessFill.setLayoutParams(fillParams);
        }
        if (brightnessHudIcon != null) {
            // The icon is tinted dark above 50% and white at 50% or below.
            brightnessHudIcon.setColorFilter(clamped > 50 ? 0xFF222222 : Color.WHITE);
        }
    }

    /**
     * Same layout logic as the brightness HUD, plus the mute rule: 0% mutes the player and shows
     * the mute icon, and any higher level unmutes and restores the normal icon on both the button
     * and the HUD.
     */
    public void showVolumeHud(int percent) {
        if (isLocked() || volumeHud == null || volumeFill == null) {
            return;
        }

        // 重置 HUD 自动隐藏计时器
        removeCallbacks(hideHudRunnable);

        if (topBar != null) topBar.setVisibility(GONE);
        if (bottomArea != null) bottomArea.setVisibility(GONE);
        if (centerPlayButton != null) centerPlayButton.setVisibility(GONE);
        if (brightnessButton != null) brightnessButton.setAlpha(0f);
        if (rightControls != null) rightControls.setAlpha(0f);

        // 隐藏亮度面板
        if (brightnessHud != null) {
            brightnessHud.animate().cancel();
            brightnessHud.setVisibility(GONE);
        }

        int clamped = Math.max(0, Math.min(100, percent));

        // 静音同步处理
        if (clamped == 0) {
            if (mControlWrapper != null && !mControlWrapper.isMute()) {
                mControlWrapper.setMute(true);
            }
            if (volumeButton != null) {
                volumeButton.setImageResource(R.drawable.ic_volume_mute);
            }
            if (volumeHudIcon != null) {
                volumeHudIcon.setImageResource(R.drawable.ic_volume_mute);
            }
        } else {
            if (mControlWrapper != null && mControlWrapper.isMute()) {
                mControlWrapper.setMute(false);
            }
            if (volumeButton != null) {
                volumeButton.setImageResource(R.drawable.ic_short_drama_volume);
            }
            if (volumeHudIcon != null) {
                volumeHudIcon.setImageResource(R.drawable.ic_short_drama_volume);
            }
        }

        volumeHud.animate().cancel();
        volumeHud.setAlpha(1f);
        volumeHud.setVisibility(VISIBLE);

        // 高度未测量出来时按 160dp 计算
        int containerHeight = volumeHud.getHeight();
        if (containerHeight <= 0) {
            containerHeight = (int) (160 * getResources().getDisplayMetrics().density);
        }

        ViewGroup.LayoutParams fillParams = volumeFill.getLayoutParams();
        if (fillParams != null) {
            fillParams.height = (int) (containerHeight * (clamped / 100f));
            volumeFill.setLayoutParams(fillParams);
        }
        if (volumeHudIcon != null) {
            volumeHudIcon.setColorFilter(clamped > 50 ? 0xFF222222 : Color.WHITE);
        }
    }

    /**
     * 退出全屏，通知外部回调
     */
    public void onBackClick() {
        stopSpeedBoost();
        dismissDrawers();

        if (controllerCallback != null) {
            controllerCallback.onFullScreenExit();
        } else if (mControlWrapper != null && mControlWrapper.isFullScreen()) {
            mControlWrapper.stopFullScreen();
        }
    }

    /**
     * Shows only the right column with the locked icon, hides the volume button inside it, and
     * hides it again after three seconds.
     */
    public final void showLockedHint() {
        if (rightControls != null) {
            rightControls.animate().cancel();
            rightControls.setAlpha(1f);
            rightControls.setVisibility(VISIBLE);
        }
        if (lockButton != null) {
            lockButton.setImageResource(R.drawable.ic_short_drama_lock);
            lockButton.setVisibility(VISIBLE);
        }
        if (volumeButton != null) {
            volumeButton.setVisibility(GONE);
        }
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 3000);
    }

    /**
     * Hides what showLockedHint showed, cancelling its timer.
     */
    public final void hideLockedControls() {
        removeCallbacks(hideRunnable);
        if (lockButton != null) lockButton.setVisibility(GONE);
        if (rightControls != null) rightControls.setVisibility(GONE);
    }

    /**
     * setLocked comes from the base controller and isLocked reads it back. Locking hides the bars,
     * HUDs and drawers before showing the lock hint; unlocking resets the icon and shows the bars
     * again.
     */
    public final void toggleLock() {
        boolean locked = !isLocked();
        setLocked(locked);
        removeCallbacks(hideRunnable);
        if (locked) {
            hideAllControls();
            showLockedHint();
            Toast.makeText(getContext(), "屏幕已锁定，防误触已开启", Toast.LENGTH_SHORT).show();
        } else {
            if (lockButton != null) {
                lockButton.setImageResource(R.drawable.ic_short_drama_unlock);
            }
            show(AUTO_HIDE_DELAY_MS);
            Toast.makeText(getContext(), "屏幕已解锁", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The liked state is stored in the like layout's tag; Boolean.TRUE.equals treats a missing tag
     * as not liked, so the first tap likes. The icon pops from 70% to 120% scale about its center
     * over 220ms, and the callback runs only when an item is bound.
     */
    public final void toggleLike() {
        boolean liked = !Boolean.TRUE.equals(likeLayout.getTag());
        likeLayout.setTag(liked);
        updateLikeState(liked);
        if (likeIcon != null) {
            ScaleAnimation likeScale = new ScaleAnimation(
                    0.7f, 1.2f, 0.7f, 1.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            likeScale.setDuration(220);
            likeIcon.startAnimation(likeScale);
        }
        ControllerCallback cb = controllerCallback;
        if (cb != null && currentItem != null) {
            cb.onLikeChanged(currentItem, liked);
        }
        Toast.makeText(getContext(), liked ? "感谢点赞！" : "已取消点赞", Toast.LENGTH_SHORT).show();
    }

    public final void onCommentClick() {
        // Needs bound content for the content id; without an in-place panel the host callback is
        // asked to open comments instead.
        if (currentItem == null || currentItem.content == null) {
            return;
        }
        if (commentsDrawer == null || commentsController == null) {
            if (controllerCallback != null) {
                controllerCallback.onCommentsOpened(currentItem);
            }
            return;
        }
        long commentCount = currentItem.stats != null ? currentItem.stats.commentCount : 0;
        commentsController.bindContent(currentItem.content.id, commentCount);
        showDrawer(commentsDrawer);
    }

    /**
     * Creates stats when absent so the new count is stored on the item, then updates the label.
     */
    private void setCommentCount(long count) {
        if (currentItem == null) {
            return;
        }
        if (currentItem.stats == null) {
            currentItem.stats = new ShortDramaFeedBean.Stats();
        }
        currentItem.stats.commentCount = count;
        if (commentCountView != null) {
            commentCountView.setText(CountFormatter.format(count));
        }
    }

    /**
     * Flips the flag on the bound item itself, so any other holder of that item sees the change,
     * then updates the icon and notifies the host.
     */
    public final void toggleFavorite() {
        if (currentItem == null || currentItem.content == null) {
            return;
        }
        boolean favorite = !currentItem.content.isFavorite;
        currentItem.content.isFavorite = favorite;
        updateFavoriteState(favorite);
        if (controllerCallback != null) {
            controllerCallback.onFavoriteChanged(currentItem, favorite);
        }
        Toast.makeText(getContext(), favorite ? "已加入追剧列表" : "已取消追剧", Toast.LENGTH_SHORT).show();
    }

    public final void showSpeedDrawer() {
        if (speedDrawer == null) {
            return;
        }
        // The options are restyled first so the check mark follows a speed changed from outside
        // since the last opening.
        refreshSpeedOptions();
        showDrawer(speedDrawer);
    }

    public final void showQualityDrawer() {
        if (qualityDrawer == null) {
            return;
        }
        // Re-detects the stream resolution so the drawer shows the current size.
        refreshQualityText();
        showDrawer(qualityDrawer);
    }

    public final void showMoreDrawer() {
        if (moreDrawer == null) {
            return;
        }
        // Restyles the scale and sleep buttons before showing the drawer.
        refreshScaleAndSleepSelection();
        showDrawer(moreDrawer);
    }

    /**
     * The drawer is shown first, then a new four-column layout manager and adapter are set each
     * time, so the grid always reflects the current list and access map. The scroll puts the
     * current episode about two places from the first item: index 10 scrolls to position 8, index
     * 1 to 0.
     */
    public final void showEpisodesDrawer() {
        if (episodesDrawer == null || episodesRecycler == null) {
            return;
        }

        showDrawer(episodesDrawer);
        int totalEpisodes = getTotalEpisodes();
        if (drawerTitle != null) {
            drawerTitle.setText(String.format(Locale.getDefault(), "选集 (全%d集)", totalEpisodes));
        }
        episodesRecycler.setLayoutManager(new GridLayoutManager(getContext(), 4));
        episodesRecycler.setAdapter(new RecyclerView.Adapter<EpisodeViewHolder>() {
            @NonNull
            @Override
            public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_short_drama_episode_grid, parent, false);
                return new EpisodeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
                // The list may be shorter than the count, so ep can be null. The number shown is
                // episodeNo when positive, else position + 1.
                final ShortDramaFeedBean.Episode ep = episodeList != null
                        && position < episodeList.size() ? episodeList.get(position) : null;
                final int epNo = ep != null && ep.episodeNo > 0
                        ? (int) ep.episodeNo : position + 1;
                holder.numberText.setText(String.valueOf(epNo));

                boolean isSelected = position == currentEpisodeIndex;
                if (isSelected) {
                    // 选中集数：主题色文字与主题色描边背景
                    holder.itemView.setBackground(createRoundedBackground(8));
                    holder.numberText.setTextColor(getThemeColor());
                    holder.numberText.setTypeface(null, Typeface.BOLD);
                } else {
                    // 未选中集数：白色文字与默认背景
                    holder.itemView.setBackgroundResource(R.drawable.bg_short_drama_ep_item);
                    holder.numberText.setTextColor(Color.WHITE);
                    holder.numberText.setTypeface(null, Typeface.NORMAL);
                }

                // 根据后台返回的解锁状态显示角标
                if (holder.badgeText != null) {
                    // A badge appears only for an episode that is not unlocked and whose mode is
                    // not free: vip shows a gold VIP and coin shows an orange 付费; any other mode,
                    // a missing access entry or a missing map shows none.
                    if (ep != null && episodeAccessMap != null) {
                        ShortDramaFeedBean.Access access = episodeAccessMap.get(String.valueOf(ep.id));
                        if (access == null) access = episodeAccessMap.get(String.valueOf(epNo));

                        if (access != null && !access.unlocked && !"free".equalsIgnoreCase(access.accessMode)) {
                            if ("vip".equalsIgnoreCase(access.accessMode)) {
                                holder.badgeText.setVisibility(VISIBLE);
                                holder.badgeText.setText("VIP");
                                holder.badgeText.setTextColor(0xFFFFD700); // 金色标识
                            } else if ("coin".equalsIgnoreCase(access.accessMode)) {
                                holder.badgeText.setVisibility(VISIBLE);
                                holder.badgeText.setText("付费");
                                holder.badgeText.setTextColor(0xFFFF9800); // 橙色标识
                            } else {
                                holder.badgeText.setVisibility(GONE);
                            }
                        } else {
                            holder.badgeText.setVisibility(GONE);
                        }
                    } else {
                        holder.badgeText.setVisibility(GONE);
                    }
                }

                // The position is captured at bind time; the adapter is rebuilt on each opening,
                // so positions stay current. The title is updated here before the host is told
                // which episode was chosen.
                holder.itemView.setOnClickListener(v -> {
                    currentEpisodeIndex = position;
                    dismissDrawers();
                    String epDisplayName = ep != null && !TextUtils.isEmpty(ep.displayName)
                            ? ep.displayName
                            : "第" + epNo + "集";
                    showEpisodeTitle(position, epDisplayName);
                    if (controllerCallback != null) {
                        controllerCallback.onEpisodeSelected(position, ep);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return getTotalEpisodes();
            }
        });
        episodesRecycler.scrollToPosition(Math.max(0, currentEpisodeIndex - 2));
    }

    /**
     * Prefers the real list size; falls back to the count from the item when no list has been set.
     */
    public int getTotalEpisodes() {
        return episodeList != null && !episodeList.isEmpty()
                ? episodeList.size()
                : totalEpisodeCount;
    }

    /**
     * A button is selected when its speed is within 0.05 of currentSpeed. With currentSpeed 1.25
     * that button reads 1.25x  ✓; the 1.0 button always carries （默认）, so at normal speed it reads
     * 1x（默认）  ✓.
     */
    public final void refreshSpeedOptions() {
        if (speedButtons == null) {
            return;
        }
        int themeColor = getThemeColor();
        for (int i = 0; i < SPEED_OPTIONS.length && i < speedButtons.length; i++) {
            TextView button = speedButtons[i];
            if (button == null) {
                continue;
            }
            boolean selected = Math.abs(SPEED_OPTIONS[i] - currentSpeed) < 0.05f;
            String label = formatSpeed(SPEED_OPTIONS[i]) + "x";
            if (Math.abs(SPEED_OPTIONS[i] - 1.0f) < 0.05f) label += "（默认）";
            button.setText(label + (selected ? "  ✓" : ""));

            button.setBackgroundResource(R.drawable.bg_short_drama_ep_item);
            if (selected) {
                button.setTextColor(themeColor);
                button.setTypeface(null, Typeface.BOLD);
            } else {
                button.setTextColor(Color.WHITE);
                button.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    /**
     * Selection is an exact string match, so a detected 540P marks no row.
     */
    public final void refreshQualityOptions() {
        styleQualityOption(quality1080pRow, quality1080pText, quality1080pCheck, "1080P".equals(selectedQuality));
        styleQualityOption(quality720pRow, quality720pText, quality720pCheck, "720P".equals(selectedQuality));
        styleQualityOption(quality480pRow, quality480pText, quality480pCheck, "480P".equals(selectedQuality));
        styleQualityOption(qualityAutoRow, qualityAutoText, qualityAutoCheck, "自动".equals(selectedQuality));
    }

    /**
     * A selected row gets the theme outline background, theme-colored bold text and a visible
     * check mark; others get the plain item background, white text and no check.
     */
    public final void styleQualityOption(View row, TextView tvText, TextView tvCheck, boolean selected) {
        int themeColor = getThemeColor();
        if (row != null) {
            if (selected) {
                row.setBackground(createRoundedBackground(8));
            } else {
                row.setBackgroundResource(R.drawable.bg_short_drama_ep_item);
            }
        }
        if (tvText != null) {
            tvText.setTextColor(selected ? themeColor : Color.WHITE);
            tvText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (tvCheck != null) {
            tvCheck.setVisibility(selected ? VISIBLE : GONE);
            tvCheck.setTextColor(themeColor);
        }
    }

    /**
     * The current time is white and the slash and total are drawn at about 60% white, for example
     * 01:05/03:20.
     */
    public final void updateDragTimeBubble(long targetProgress, long duration) {
        if (dragTimeBubble == null) {
            return;
        }
        String currentStr = formatTime(targetProgress);
        String totalStr = formatTime(duration);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(currentStr);
        int splitIndex = builder.length();
        builder.append("/").append(totalStr);
        builder.setSpan(new ForegroundColorSpan(Color.WHITE), 0, splitIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0x99FFFFFF), splitIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dragTimeBubble.setText(builder);
    }

    /**
     * Each visible drawer slides right by its width (320dp when not yet measured) over 200ms and
     * is set GONE at the end; the mask fades out the same way. Drawers stay VISIBLE until their
     * animation ends, so isDrawerShowing is still true during the slide.
     */
    public void dismissDrawers() {
        FrameLayout[] drawers = new FrameLayout[]{
                commentsDrawer, episodesDrawer, speedDrawer, qualityDrawer, moreDrawer
        };
        float defaultWidth = 320 * getResources().getDisplayMetrics().density;
        for (FrameLayout drawer : drawers) {
            if (drawer == null || drawer.getVisibility() != VISIBLE) {
                continue;
            }
            drawer.animate().cancel();
            float targetX = drawer.getWidth() > 0 ? drawer.getWidth() : defaultWidth;
            drawer.animate()
                    .translationX(targetX)
                    .setDuration(200)
                    // The bars come back once it is hidden: show() skips while a drawer is visible.
                    .withEndAction(() -> { hideDrawer(drawer); show(); })
                    .start();
        }
        if (drawerMask != null && drawerMask.getVisibility() == VISIBLE) {
            drawerMask.animate().cancel();
            drawerMask.animate().alpha(0f).setDuration(200).withEndAction(this::hideDrawerMask).start();
        }
        show(AUTO_HIDE_DELAY_MS);
    }

    public final void closeDrawers() {
        dismissDrawers();
    }

    /**
     * Used as an animation end action.
     */
    public static void hideDrawer(FrameLayout drawer) {
        drawer.setVisibility(GONE);
    }

    private void hideDrawerMask() {
        drawerMask.setVisibility(GONE);
    }

    /**
     * Only one drawer is shown at a time: others that are open are hidden at once without
     * animation. The new drawer starts off-screen at its own width, 320dp if it has not been laid
     * out, and slides to 0 over 250ms while the mask fades in over 220ms; the bars are then
     * hidden.
     */
    public final void showDrawer(FrameLayout drawer) {
        if (drawer == null) {
            return;
        }
        FrameLayout[] all = new FrameLayout[]{
                commentsDrawer, episodesDrawer, speedDrawer, qualityDrawer, moreDrawer
        };
        for (FrameLayout d : all) {
            if (d != null && d != drawer && d.getVisibility() == VISIBLE) {
                d.animate().cancel();
                d.setVisibility(GONE);
            }
        }
        if (drawerMask != null) {
            drawerMask.animate().cancel();
            drawerMask.setVisibility(VISIBLE);
            drawerMask.setAlpha(0f);
            drawerMask.animate().alpha(1f).setDuration(220).start();
        }
        drawer.animate().cancel();
        drawer.setVisibility(VISIBLE);
        float offset = drawer.getWidth() > 0 ? drawer.getWidth() : 320 * getResources().getDisplayMetrics().density;
        drawer.setTranslationX(offset);
        drawer.animate().translationX(0f).setDuration(250).start();
        hide();
    }

    /**
     * Counts a drawer as showing while its slide-out animation is still running.
     */
    public boolean isDrawerShowing() {
        return (commentsDrawer != null && commentsDrawer.getVisibility() == VISIBLE)
                || (episodesDrawer != null && episodesDrawer.getVisibility() == VISIBLE)
                || (speedDrawer != null && speedDrawer.getVisibility() == VISIBLE)
                || (qualityDrawer != null && qualityDrawer.getVisibility() == VISIBLE)
                || (moreDrawer != null && moreDrawer.getVisibility() == VISIBLE);
    }

    private void onSpeedOptionClick(float speed, View view) {
        applySpeed(speed);
    }

    private void onSpeedDrawerCloseClick(View view) {
        dismissDrawers();
    }

    /**
     * The short names here are the strings refreshQualityOptions compares against.
     */
    private void on1080pClick(View view) {
        switchQuality("1080P", "1080P 超清");
    }

    private void on720pClick(View view) {
        switchQuality("720P", "720P 高清");
    }

    private void on480pClick(View view) {
        switchQuality("480P", "480P 标清");
    }

    private void onAutoQualityClick(View view) {
        switchQuality("自动", "自动画质");
    }

    private void onDismissDrawersClick(View view) {
        dismissDrawers();
    }

    /**
     * These are the scale types named in the comment on scaleType.
     */
    private void onScaleDefaultClick(View view) {
        applyScaleType(VideoView.SCREEN_SCALE_DEFAULT);
    }

    private void on16x9Click(View view) {
        applyScaleType(VideoView.SCREEN_SCALE_16_9);
    }

    private void onCropClick(View view) {
        applyScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
    }

    private void onSleepOffClick(View view) {
        setSleepMinutes(0);
    }

    private void onSleep15Click(View view) {
        setSleepMinutes(15);
    }

    private void onSleep30Click(View view) {
        setSleepMinutes(30);
    }

    private void onSleep60Click(View view) {
        setSleepMinutes(60);
    }

    private void onCopyLinkClick(View view) {
        copyTitleToClipboard();
    }

    private void onFeedbackClick(View view) {
        dismissDrawers();
        Toast.makeText(getContext(), "感谢反馈，技术团队正在核查该源", Toast.LENGTH_SHORT).show();
    }

    private void onEpisodesCloseClick(View view) {
        dismissDrawers();
    }

    private void onDrawerMaskClick(View view) {
        dismissDrawers();
    }

    private void onMoreDrawerCloseClick(View view) {
        dismissDrawers();
    }

    /**
     * Fires once when the sleep timer ends; pauses only if playing, so nothing happens if playback
     * already stopped.
     */
    private void pauseForSleepTimer() {
        if (mControlWrapper != null && mControlWrapper.isPlaying()) {
            mControlWrapper.pause();
            Toast.makeText(getContext(), "定时休眠已到达，视频已暂停", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the number and badge views of one grid cell; badgeText is null when the cell layout
     * has no badge, and binding checks for that.
     */
    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        public final TextView numberText;
        public final TextView badgeText;

        public EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.tv_ep_number);
            badgeText = itemView.findViewById(R.id.tv_ep_badge);
        }
    }

    /**
     * Outline background for selected items. The fill keeps the theme RGB with alpha 0x26: theme
     * 0xFF3366FF gives fill 0x263366FF, with a 1.5dp stroke in the full theme color. corner is in
     * dp.
     */
    public Drawable createRoundedBackground(float corner) {
        int themeColor = getThemeColor();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // 背景使用主题色的低透明度（约15%），轮廓使用主题色正彩
        drawable.setColor((themeColor & 0x00FFFFFF) | 0x26000000);
        drawable.setCornerRadius(corner * getResources().getDisplayMetrics().density);
        drawable.setStroke((int) (1.5f * getResources().getDisplayMetrics().density), themeColor);
        return drawable;
    }

    /**
     * Copies a share text built from the title, or a fixed title when none is bound; any
     * exception is swallowed and no toast is shown.
     */
    public final void copyTitleToClipboard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            String title = (currentItem != null && currentItem.content != null && !TextUtils.isEmpty(currentItem.content.title)) ? currentItem.content.title : "精彩微短剧";
            ClipData clip = ClipData.newPlainText("短剧", "【热播短剧】《" + title + "》，快来一起观看！");
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "短剧信息已复制到剪贴板", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * scheduleSleepTimer also writes sleepMinutes, then the buttons are restyled.
     */
    public final void setSleepMinutes(int minutes) {
        sleepMinutes = minutes;
        scheduleSleepTimer(minutes);
        refreshScaleAndSleepSelection();
    }

    /**
     * The stored type drives button highlighting even when no player is attached; any type other
     * than 1 or 5 is announced as the default fit.
     */
    public final void applyScaleType(int type) {
        this.scaleType = type;
        if (mControlWrapper != null) {
            mControlWrapper.setScreenScaleType(type);
        }
        refreshScaleAndSleepSelection();
        String scaleName = type == VideoView.SCREEN_SCALE_16_9 ? "16:9 标准" : (type == VideoView.SCREEN_SCALE_CENTER_CROP ? "铺满全屏" : "默认适应");
        Toast.makeText(getContext(), "画面比例已切换为: " + scaleName, Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates the label and option styling and closes the drawer. The toast adds a hint when the
     * choice equals the detected level: a 1080x1920 stream and a 1080P choice show it, a 720P
     * choice does not.
     */
    public final void switchQuality(String qualityShortName, String qualityDesc) {
        this.selectedQuality = qualityShortName;
        if (qualityView != null) {
            qualityView.setText(qualityShortName);
        }
        refreshQualityOptions();
        dismissDrawers();
        // 所选清晰度与视频真实分辨率等级一致时额外提示
        boolean isPhysical = qualityShortName.equalsIgnoreCase(detectQualityLabel());
        String nativeHint = isPhysical ? " (当前物理最佳)" : "";
        Toast.makeText(getContext(), "已切换至 " + qualityDesc + nativeHint, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike setCurrentSpeed this sets the player speed, closes the drawer, notifies the host and
     * toasts the new speed.
     */
    public final void applySpeed(float speed) {
        currentSpeed = speed;
        if (mControlWrapper != null) {
            mControlWrapper.setSpeed(speed);
        }
        if (speedView != null) {
            speedView.setText(currentSpeed == 1.0f ? "倍速" : formatSpeed(currentSpeed) + "X");
        }
        refreshSpeedOptions();
        dismissDrawers();
        if (controllerCallback != null) {
            controllerCallback.onSpeedChanged(speed);
        }
        Toast.makeText(getContext(), "倍速切换为 " + formatSpeed(speed) + "x", Toast.LENGTH_SHORT).show();
    }

    /**
     * Used when locking; leaves the lock button and right column for showLockedHint to show.
     */
    public final void hideAllControls() {
        if (topBar != null) topBar.setVisibility(GONE);
        if (bottomArea != null) bottomArea.setVisibility(GONE);
        if (brightnessButton != null) brightnessButton.setVisibility(GONE);
        if (volumeButton != null) volumeButton.setVisibility(GONE);
        if (centerPlayButton != null) centerPlayButton.setVisibility(GONE);
        if (brightnessHud != null) brightnessHud.setVisibility(GONE);
        if (volumeHud != null) volumeHud.setVisibility(GONE);
        closeDrawers();
    }

    public final void scheduleHideDefault() {
        // Hides the HUD after one second.
        scheduleHideHud(1000L);
    }

    /**
     * Cancels the queued HUD hide and any fade, hides both HUDs at once, and restores full alpha
     * so the next HUD starts opaque. It does not bring back the bars; callers follow with show().
     */
    public void resetGestureState() {
        removeCallbacks(hideHudRunnable);

        // 立即取消可能正在运行的动画并重置状态
        if (brightnessHud != null) {
            brightnessHud.animate().cancel();
            brightnessHud.setVisibility(GONE);
            brightnessHud.setAlpha(1f);
        }
        if (volumeHud != null) {
            volumeHud.animate().cancel();
            volumeHud.setVisibility(GONE);
            volumeHud.setAlpha(1f);
        }

        gestureAdjusting = false;
        hudWasShowing = false;
    }

    /**
     * Returns a touch listener for dragging brightness. A drag of 160dp changes brightness by the
     * full range: at density 3 that is 480px, so starting at 0.40 and moving up 120px gives 0.65,
     * shown as 65%. Movement under 6px is ignored until the first larger move, after which every
     * move counts; values are kept between 0.01 and 1.0.
     */
    public final View.OnTouchListener createBrightnessTouchListener() {
        return new OnTouchListener() {
            public float startY;
            public float startBrightness;
            public boolean moved = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Locked, the touch is not consumed and no HUD is shown.
                if (isLocked()) {
                    return false;
                }
                // Touching this control ends any boost and cancels a pending long press.
                pendingLongPress = false;
                removeCallbacks(longPressRunnable);
                if (speedBoosting) {
                    stopSpeedBoost();
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps ancestors from taking over the drag while the finger moves.
                        if (v.getParent() != null) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        startY = event.getRawY();
                        moved = false;
                        startBrightness = getScreenBrightness();
                        showGestureHud(true);
                        showBrightnessHud((int) (startBrightness * 100));
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (v.getParent() != null) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        float deltaY = startY - event.getRawY();
                        if (Math.abs(deltaY) > 6 || moved) {
                            moved = true;
                            float maxDelta = 160 * getResources().getDisplayMetrics().density;
                            float next = Math.max(0.01f, Math.min(1.0f, startBrightness + deltaY / maxDelta));
                            setScreenBrightness(next);
                            showBrightnessHud((int) (next * 100));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (v.getParent() != null) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        gestureAdjusting = false;
                        // After a real drag the HUD hides one second after release; after a plain
                        // tap it stays 2.5 seconds.
                        scheduleHideHud(moved ? 1000L : 2500L);
                        return true;
                    default:
                        return false;
                }
            }
        };
    }

    /**
     * Returns a touch listener for dragging media volume, read and written through AudioManager on
     * the music stream. 160dp of drag spans the whole range: with 15 steps, a start of 6 and
     * density 3, moving up 160px gives a factor of 0.333 and 6 + 5 = 11 steps, shown as 73%. The
     * result is rounded and kept between 0 and the maximum.
     */
    public final View.OnTouchListener createVolumeTouchListener() {
        return new OnTouchListener() {
            public int startVolume;
            public int maxVolume;
            public float startY;
            public boolean moved = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isLocked()) {
                    return false;
                }
                pendingLongPress = false;
                removeCallbacks(longPressRunnable);
                if (speedBoosting) {
                    stopSpeedBoost();
                }

                int action = event.getAction();
                AudioManager audioManager = (AudioManager)
                        getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager == null) {
                    return false;
                }

                if (action == MotionEvent.ACTION_DOWN) {
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    startY = event.getRawY();
                    moved = false;
                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    showGestureHud(false);
                    int percent = maxVolume > 0
                            ? (int) ((startVolume / (float) maxVolume) * 100)
                            : 0;

                    showVolumeHud(percent);
                    return true;
                }

                if (action == MotionEvent.ACTION_MOVE) {
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    float deltaY = startY - event.getRawY();
                    if (Math.abs(deltaY) > 6 || moved) {
                        moved = true;
                        float maxDelta = 160 * getResources().getDisplayMetrics().density;
                        float factor = deltaY / maxDelta;
                        int next = Math.max(0, Math.min(maxVolume, Math.round(startVolume + factor * maxVolume)));
                        // Flag 0 asks the system to show no volume UI, so only this HUD reflects
                        // the change.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0);
                        int percent = maxVolume > 0
                                ? (int) ((next / (float) maxVolume) * 100)
                                : 0;

                        showVolumeHud(percent);
                    }
                    return true;
                }

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    gestureAdjusting = false;
                    scheduleHideHud(moved ? 1000L : 2500L);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Called when a base gesture slide ends; queues the HUD hide one second later.
     */
    public final void onGestureEnd() {
        gestureAdjusting = false;
        scheduleHideHud(1000L);
    }

    /**
     * Decides whether a press may start a long-press boost; the brightness and volume buttons,
     * their HUDs, the progress bar and the shown bars, right column and center play button count
     * as controls, so a slow press on a button stays a click.
     */
    public final boolean isTouchInControls(MotionEvent event) {
        if (event == null) {
            return false;
        }
        if (isPointInside(brightnessButton, event)) {
            return true;
        }
        if (isPointInside(brightnessHud, event)) {
            return true;
        }
        if (isPointInside(volumeButton, event)) {
            return true;
        }
        if (isPointInside(volumeHud, event)) {
            return true;
        }
        if (isPointInside(topBar, event) || isPointInside(bottomArea, event)
                || isPointInside(rightControls, event) || isPointInside(centerPlayButton, event)) {
            return true;
        }
        return isPointInside(progressBar, event);
    }

    /**
     * Compares raw screen coordinates with the view's on-screen bounds, edges included. Views that
     * are not VISIBLE never match, but views faded to alpha 0 still do.
     */
    public final boolean isPointInside(View view, MotionEvent event) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    /**
     * Does nothing while locked, dragging, with a drawer open, or without a player. HUDs are
     * cleared first; skipNextTap swallows the tap produced on release. The previous speed and play
     * state are saved for stopSpeedBoost, and a paused video starts playing at 2x. Vibration is
     * best-effort and failures are ignored.
     */
    public final void startSpeedBoost() {
        if (isLocked() || seeking || isDrawerShowing() || mControlWrapper == null) {
            return;
        }
        // 长按画面时开启 2.0 倍速
        resetGestureState(); // 确保所有 HUD 都已隐藏
        speedBoosting = true;
        pendingLongPress = false;
        skipNextTap = true;
        wasPlayingBeforeBoost = mControlWrapper.isPlaying();
        speedBeforeBoost = currentSpeed > 0f ? currentSpeed : 1.0f;
        mControlWrapper.setSpeed(2.0f);
        if (!mControlWrapper.isPlaying()) {
            mControlWrapper.start();
        }
        // 触感震动反馈
        try {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createOneShot(35L, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } catch (Exception ignored) {}
        if (speed2xHud != null) {
            speed2xHud.setVisibility(VISIBLE);
        }
        // The bars are hidden during a boost; show() refuses to reopen them until it ends.
        hide();
    }

    /**
     * Always clears a pending long press, even when no boost is running, so callers can use it as
     * a general cancel. An active boost restores the saved speed and pauses again if playback was
     * paused when it began.
     */
    public final void stopSpeedBoost() {
        pendingLongPress = false;
        removeCallbacks(longPressRunnable);
        if (!speedBoosting) {
            return;
        }
        speedBoosting = false;
        if (mControlWrapper != null) {
            mControlWrapper.setSpeed(speedBeforeBoost);
            if (!wasPlayingBeforeBoost && mControlWrapper.isPlaying()) {
                mControlWrapper.pause();
            }
        }
        if (speed2xHud != null) {
            speed2xHud.setVisibility(GONE);
        }
    }

    /**
     * Removing first keeps a single loop running; post runs the first tick on the next message
     * loop.
     */
    public void startProgressUpdates() {
        stopProgressUpdates();
        post(progressUpdateRunnable);
    }

    public void stopProgressUpdates() {
        removeCallbacks(progressUpdateRunnable);
    }

    /**
     * Returns the current position in milliseconds, or 0 when there is no player or a drag is in
     * progress. The progress bar state is 0 while playing and 1 otherwise, and is set only when it
     * changes and the bar is not being dragged.
     */
    public int syncProgress() {
        if (mControlWrapper == null || seeking) {
            return 0;
        }

        long duration = mControlWrapper.getDuration();
        long position = mControlWrapper.getCurrentPosition();
        updateProgress(duration, position);

        boolean playing = mControlWrapper.isPlaying();
        if (playPauseButton != null) {
            playPauseButton.setImageResource(playing
                    ? R.drawable.ic_short_drama_pause_huge
                    : R.drawable.ic_short_drama_resume_huge);
        }

        // 状态未变化时不重复 setState
        if (progressBar != null && !progressBar.isDragging()) {
            int state = playing ? ShortDramaProgressBar.STATE_IDLE : ShortDramaProgressBar.STATE_PAUSED;
            if (progressBar.getState() != state) {
                progressBar.setState(state);
            }
        }
        return (int) position;
    }

    /**
     * Converts to per-mille in float so long positions cannot overflow: position 45000 of 180000
     * gives 250. The buffered percentage is scaled by 10 to the same range, so 40% becomes 400.
     */
    public void updateProgress(long duration, long position) {
        if (seeking) {
            return;
        }

        if (duration <= 0 || progressBar == null) {
            return;
        }

        int progress = (int) (position * 1f / duration * 1000);
        progressBar.setProgress(progress);

        // 同步缓冲进度
        if (mControlWrapper != null) {
            int bufferedPercentage = mControlWrapper.getBufferedPercentage();
            progressBar.setSecondaryProgress(bufferedPercentage * 10);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(position));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatTime(duration));
        }
    }

    /**
     * The center play button shows only when paused, with the bars showing, unlocked and with no
     * HUD up; while playing it is always hidden.
     */
    public void syncPlayState() {
        if (mControlWrapper == null) {
            return;
        }
        boolean playing = mControlWrapper.isPlaying();
        if (playPauseButton != null) {
            playPauseButton.setImageResource(playing
                    ? R.drawable.ic_short_drama_pause_huge
                    : R.drawable.ic_short_drama_resume_huge);
        }
        if (centerPlayButton != null) {
            if (playing) {
                centerPlayButton.setVisibility(GONE);
            } else {
                centerPlayButton.setImageResource(R.drawable.ic_short_drama_resume_huge);
                boolean shouldShow = mShowing && !isLocked() && !isHudShowing();
                centerPlayButton.setVisibility(shouldShow ? VISIBLE : GONE);
            }
        }
        if (progressBar != null && !progressBar.isDragging()) {
            progressBar.setState(playing ? ShortDramaProgressBar.STATE_IDLE : ShortDramaProgressBar.STATE_PAUSED);
        }
    }

    /**
     * Zero and negative times show 00:00. The cast to int holds for times below about 24.8 days.
     */
    public final String formatTime(long millisecond) {
        if (millisecond <= 0) {
            return "00:00";
        }
        return PlayerUtils.stringForTime((int) millisecond);
    }

    /**
     * The same wifi image is set on every path; the connected and disconnected branches also make
     * it visible, while the missing-manager and exception paths leave its visibility as it is.
     */
    public final void updateNetworkStatus() {
        if (wifiIcon == null) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                wifiIcon.setImageResource(R.drawable.ic_wifi);
                return;
            }
            boolean hasNetwork = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
            if (hasNetwork) {
                wifiIcon.setImageResource(R.drawable.ic_wifi);
                wifiIcon.setVisibility(VISIBLE);
            } else {
                // 网络不可用时仍显示 wifi 图标，不隐藏
                wifiIcon.setImageResource(R.drawable.ic_wifi);
                wifiIcon.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            wifiIcon.setImageResource(R.drawable.ic_wifi);
        }
    }

    /**
     * Percent is level / scale × 100, rounded: level 37 of 100 gives 37%. Icons use bands of at
     * most 0, 25, 50, 75 and above 75, so 37% picks the second-lowest non-empty band. A full
     * battery counts as charging, and a missing level or scale leaves the display unchanged.
     */
    public final void updateBatteryStatus(Intent intent) {
        if (intent == null) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return;
        }
        int percent = Math.round((level / (float) scale) * 100);
        if (batteryText != null) {
            batteryText.setText(String.format(Locale.getDefault(), "%d%%", percent));
        }
        if (batteryIcon != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            int iconRes;
            if (charging) {
                if (percent <= 0) iconRes = R.drawable.ic_battery_charging_0;
                else if (percent <= 25) iconRes = R.drawable.ic_battery_charging_1;
                else if (percent <= 50) iconRes = R.drawable.ic_battery_charging_2;
                else if (percent <= 75) iconRes = R.drawable.ic_battery_charging_3;
                else iconRes = R.drawable.ic_battery_charging_4;
            } else {
                if (percent <= 0) iconRes = R.drawable.ic_battery_0;
                else if (percent <= 25) iconRes = R.drawable.ic_battery_1;
                else if (percent <= 50) iconRes = R.drawable.ic_battery_2;
                else if (percent <= 75) iconRes = R.drawable.ic_battery_3;
                else iconRes = R.drawable.ic_battery_4;
            }
            batteryIcon.setImageResource(iconRes);
        }
    }

    /**
     * One receiver handles both battery and connectivity broadcasts. Registering with a null
     * receiver returns the last sticky battery broadcast, so the level is drawn right away instead
     * of waiting for the next change. Any failure leaves batteryReceiver as it was.
     */
    public final void registerBatteryAndNetworkReceiver() {
        if (batteryReceiver != null) {
            return;
        }
        try {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent != null ? intent.getAction() : null;
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        updateBatteryStatus(intent);
                    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        updateNetworkStatus();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(batteryReceiver, filter);
            // 读取粘性电池广播以便立即显示当前电量
            Intent stickyIntent = getContext().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (stickyIntent != null) {
                updateBatteryStatus(stickyIntent);
            }
            updateNetworkStatus();
        } catch (Exception ignored) {
        }
    }

    /**
     * Styles the scale-type and sleep-timer buttons from scaleType and sleepMinutes; a value
     * outside 0/1/5 or 0/15/30/60 leaves no button in its group selected.
     */
    public final void refreshScaleAndSleepSelection() {
        styleSleepOrScaleButton(scaleDefaultButton, scaleType == VideoView.SCREEN_SCALE_DEFAULT);
        styleSleepOrScaleButton(scale16x9Button, scaleType == VideoView.SCREEN_SCALE_16_9);
        styleSleepOrScaleButton(scaleCropButton, scaleType == VideoView.SCREEN_SCALE_CENTER_CROP);

        styleSleepOrScaleButton(sleepOffButton, sleepMinutes == 0);
        styleSleepOrScaleButton(sleep15Button, sleepMinutes == 15);
        styleSleepOrScaleButton(sleep30Button, sleepMinutes == 30);
        styleSleepOrScaleButton(sleep60Button, sleepMinutes == 60);
    }

    /**
     * Same selected and unselected styling as the quality rows, without a check mark.
     */
    public final void styleSleepOrScaleButton(TextView btn, boolean selected) {
        if (btn == null) {
            return;
        }
        int themeColor = getThemeColor();
        if (selected) {
            btn.setBackground(createRoundedBackground(8));
            btn.setTextColor(themeColor);
            btn.setTypeface(null, Typeface.BOLD);
        } else {
            btn.setBackgroundResource(R.drawable.bg_short_drama_ep_item);
            btn.setTextColor(Color.WHITE);
            btn.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Replaces any pending timer; zero or less turns the timer off. The delay is computed in long:
     * 30 minutes gives 1,800,000ms. The timer fires once and then stays idle until a new choice is
     * made.
     */
    public final void scheduleSleepTimer(int minutes) {
        if (sleepTimerRunnable != null) {
            removeCallbacks(sleepTimerRunnable);
            sleepTimerRunnable = null;
        }
        if (minutes <= 0) {
            sleepMinutes = 0;
            Toast.makeText(getContext(), "已关闭定时休眠", Toast.LENGTH_SHORT).show();
            return;
        }
        sleepMinutes = minutes;
        sleepTimerRunnable = this::pauseForSleepTimer;
        postDelayed(sleepTimerRunnable, minutes * 60_000L);
        String label = " 分钟后自动暂停";
        Toast.makeText(getContext(), "定时休眠已设定: " + minutes + label, Toast.LENGTH_SHORT).show();
    }

    /**
     * Whole speeds lose the decimal part: 2.0 gives 2, while 1.25 and 0.75 keep their decimals.
     */
    public final String formatSpeed(float speed) {
        if (Math.abs(speed - Math.round(speed)) < 0.01f) {
            return String.valueOf((int) speed);
        }
        return String.valueOf(speed);
    }

    // 探测视频当前的实际分辨率并归纳为清晰度等级
    public String detectQualityLabel() {
        if (mControlWrapper == null) {
            return "720P";
        }
        int[] videoSize = mControlWrapper.getVideoSize();
        if (videoSize != null && videoSize.length >= 2 && videoSize[0] > 0 && videoSize[1] > 0) {
            int min = Math.min(videoSize[0], videoSize[1]);
            int max = Math.max(videoSize[0], videoSize[1]);
            if (min >= 1000 || max >= 1900) {
                return "1080P";
            } else if (min >= 700 || max >= 1200) {
                return "720P";
            } else if (min >= 500 || max >= 900) {
                return "540P";
            } else {
                return "480P";
            }
        }
        return "720P"; // 默认等级
    }

    /**
     * An automatic or empty selection is resolved to the detected label, and that label is then
     * shown on the quality button and used for row styling.
     */
    public void refreshQualityText() {
        this.detectedQuality = detectQualityLabel();
        if ("自动".equals(this.selectedQuality) || TextUtils.isEmpty(this.selectedQuality)) {
            this.selectedQuality = this.detectedQuality;
        }
        if (qualityView != null) {
            qualityView.setText(this.selectedQuality);
        }
        if (qualityCurrentActual != null) {
            qualityCurrentActual.setText(getActualResolutionDesc());
        }
        refreshQualityOptions();
    }

    /**
     * For example 1080P (1920x1080); without a known size the fixed 720P text is returned.
     */
    public String getActualResolutionDesc() {
        if (mControlWrapper == null) {
            return "720P 高清";
        }
        int[] videoSize = mControlWrapper.getVideoSize();
        if (videoSize != null && videoSize.length >= 2 && videoSize[0] > 0 && videoSize[1] > 0) {
            String q = detectQualityLabel();
            return String.format(Locale.getDefault(), "%s (%dx%d)", q, videoSize[0], videoSize[1]);
        }
        return "720P 高清";
    }

    /**
     * The count comes from the item's stats and is not changed by toggling the favorite.
     */
    public final void updateFavoriteState(boolean active) {
        if (favoriteIcon != null) {
            favoriteIcon.setImageResource(active
                    ? R.drawable.ic_short_drama_star_filled
                    : R.drawable.ic_short_drama_star_outline);
        }
        if (favoriteCountView != null) {
            long count = currentItem != null && currentItem.stats != null
                    ? currentItem.stats.favoriteCount
                    : 0L;
            favoriteCountView.setText(CountFormatter.format(count));
        }
    }

    /**
     * The icon and the count text are both chosen by the liked flag alone.
     */
    public final void updateLikeState(boolean liked) {
        if (likeIcon != null) {
            likeIcon.setImageResource(liked
                    ? R.drawable.ic_short_drama_like_filled
                    : R.drawable.ic_short_drama_like_outline);
        }
        if (likeCountView != null) {
            likeCountView.setText(liked ? "4.7万" : "4.6万");
        }
    }

    /**
     * A result of 0 from the theme helper means no color, so the fallback resolver is used.
     */
    public int getThemeColor() {
        int color = ThemeColorHelper.getThemeColor(getContext());
        if (color != 0) {
            return color;
        }
        return ThemeFallback.getFallbackColor(getContext());
    }

    /**
     * True during an adjustment even before a HUD becomes visible, and while a HUD is still fading
     * out.
     */
    public boolean isHudShowing() {
        return gestureAdjusting
                || (brightnessHud != null && brightnessHud.getVisibility() == View.VISIBLE)
                || (volumeHud != null && volumeHud.getVisibility() == View.VISIBLE);
    }

    /**
     * Fades each visible HUD over 250ms, then hides it, restores its alpha and lets
     * updateControlsVisibility decide what comes back.
     */
    private void hideHudsAnimated() {
        if (brightnessHud != null && brightnessHud.getVisibility() == View.VISIBLE) {
            brightnessHud.animate().alpha(0f).setDuration(250).withEndAction(this::hideBrightnessHud).start();
        }
        if (volumeHud != null && volumeHud.getVisibility() == View.VISIBLE) {
            volumeHud.animate().alpha(0f).setDuration(250).withEndAction(this::hideVolumeHud).start();
        }
    }

    private void hideBrightnessHud() {
        brightnessHud.setVisibility(View.GONE);
        brightnessHud.setAlpha(1.0f);
        updateControlsVisibility();
    }

    private void hideVolumeHud() {
        volumeHud.setVisibility(View.GONE);
        volumeHud.setAlpha(1.0f);
        updateControlsVisibility();
    }

    /**
     * Acts only once no HUD is visible. The bars return with a fresh auto-hide when they were
     * showing before the adjustment and the screen is unlocked; otherwise everything is hidden.
     * hudWasShowing is then cleared so a later call does not restore the bars again.
     */
    public final void updateControlsVisibility() {
        if ((brightnessHud == null || brightnessHud.getVisibility() != View.VISIBLE)
                && (volumeHud == null || volumeHud.getVisibility() != View.VISIBLE)) {
            // 没有 HUD 在显示时，恢复调节前的控制条显示状态
            gestureAdjusting = false;
            if (brightnessButton != null) {
                brightnessButton.setAlpha(1f);
                brightnessButton.setVisibility((hudWasShowing && !isLocked()) ? VISIBLE : GONE);
            }
            if (rightControls != null) {
                rightControls.setAlpha(1f);
                rightControls.setVisibility(hudWasShowing ? VISIBLE : GONE);
            }
            if (lockButton != null) {
                lockButton.setVisibility(hudWasShowing ? VISIBLE : GONE);
            }
            if (volumeButton != null) {
                volumeButton.setVisibility((hudWasShowing && !isLocked()) ? VISIBLE : GONE);
            }
            if (hudWasShowing && !isLocked()) {
                show(AUTO_HIDE_DELAY_MS);
            } else {
                hide();
            }
            hudWasShowing = false;
        }
    }

    /**
     * A window value of 0 or more is the app's own override and is returned as-is. A negative
     * value means no override, so the system setting on a 0..255 scale is used: 128 gives about
     * 0.50. With no activity or an unreadable setting the result is 0.5.
     */
    private float getScreenBrightness() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null) {
            return 0.5f;
        }
        float current = activity.getWindow().getAttributes().screenBrightness;
        if (current >= 0) {
            return current;
        }
        try {
            int sysBrightness = Settings.System.getInt(
                    getContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            return sysBrightness / 255f;
        } catch (Exception e) {
            return 0.5f;
        }
    }

    /**
     * Changes only this activity's window brightness, never the system setting, and keeps the
     * value at least 0.01.
     */
    private void setScreenBrightness(float brightness) {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = Math.max(0.01f, Math.min(1.0f, brightness));
        window.setAttributes(params);
        savedBrightness = params.screenBrightness;
    }

    /**
     * Its own views are removed and it stays GONE, so it draws nothing and only forwards gesture
     * callbacks. The first brightness or volume change of a gesture calls showGestureHud; later
     * changes just update the level.
     */
    public class GestureHudView extends GestureView {
        public GestureHudView(Context context) {
            super(context);
            removeAllViews();
            setVisibility(View.GONE);
        }

        @Override
        public void onBrightnessChange(int percent) {
            if (!gestureAdjusting) {
                showGestureHud(true);
            }
            showBrightnessHud(percent);
        }

        @Override
        public void onVolumeChange(int percent) {
            if (!gestureAdjusting) {
                showGestureHud(false);
            }
            showVolumeHud(percent);
        }

        /**
         * A horizontal seek swipe closes any brightness or volume HUD.
         */
        @Override
        public void onPositionChange(int slidePosition, int currentPosition, int duration) {
            if (isHudShowing()) {
                resetGestureState();
            }
        }

        @Override
        public void onStartSlide() {
        }

        @Override
        public void onStopSlide() {
            // Only an adjustment in progress queues the HUD hide; other slides end without it.
            if (gestureAdjusting) {
                onGestureEnd(); // 手指抬起后安排 HUD 自动隐藏
            }
        }
    }

    /**
     * Stops any boost and pending long press, records whether the bars were visible, and marks
     * them hidden before removing both hide timers so nothing hides the HUD mid-gesture. Open
     * drawers are closed. Only one HUD is visible at a time: the requested one is made opaque and
     * visible and the other is hidden.
     */
    public final void showGestureHud(boolean isBrightness) {
        pendingLongPress = false;
        removeCallbacks(longPressRunnable);
        // 立即终止长按倍速播放
        if (speedBoosting) {
            stopSpeedBoost();
        }
        gestureAdjusting = true;

        // 隐藏顶部、底部、中心控制条及按钮，并取消所有自动隐藏计时
        hudWasShowing = mShowing;
        mShowing = false;
        removeCallbacks(hideRunnable);
        removeCallbacks(hideHudRunnable);

        if (topBar != null) topBar.setVisibility(View.GONE);
        if (bottomArea != null) bottomArea.setVisibility(View.GONE);
        if (centerPlayButton != null) centerPlayButton.setVisibility(View.GONE);
        if (brightnessButton != null) brightnessButton.setAlpha(0f);
        if (rightControls != null) rightControls.setAlpha(0f);

        closeDrawers();
        // 互斥显示：显示一边隐藏另一边
        if (isBrightness) {
            if (volumeHud != null) {
                volumeHud.animate().cancel();
                volumeHud.setVisibility(View.GONE);
            }
            if (brightnessHud != null) {
                brightnessHud.animate().cancel();
                brightnessHud.setAlpha(1f);
                brightnessHud.setVisibility(View.VISIBLE);
            }
        } else {
            if (brightnessHud != null) {
                brightnessHud.animate().cancel();
                brightnessHud.setVisibility(View.GONE);
            }
            if (volumeHud != null) {
                volumeHud.animate().cancel();
                volumeHud.setAlpha(1f);
                volumeHud.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Queues the HUD hide rather than the bar hide; each call replaces the previous one, and
     * updateControlsVisibility restores the bars when it runs.
     */
    public final void scheduleHideHud(long delay) {
        removeCallbacks(hideHudRunnable);
        postDelayed(hideHudRunnable, delay);
    }

    /**
     * Implemented by the host to receive user actions from this controller; onEpisodeIndexSelected
     * forwards to onEpisodeSelected with no Episode, and onSpeedChanged may be left unimplemented.
     */
    public interface ControllerCallback {
        void onFavoriteChanged(ShortDramaFeedBean.Item item, boolean favorite);

        void onEpisodeSelected(int episodeIndex, ShortDramaFeedBean.Episode episode);

        void onShareRequested(ShortDramaFeedBean.Item item);

        void onFullScreenExit();

        default void onEpisodeIndexSelected(int episodeIndex) {
            onEpisodeSelected(episodeIndex, null);
        }

        void onLikeChanged(ShortDramaFeedBean.Item item, boolean liked);

        default void onSpeedChanged(float speed) {
        }

        void onDetailRequested(ShortDramaFeedBean.Item item);

        void onCommentsOpened(ShortDramaFeedBean.Item item);
    }
}
