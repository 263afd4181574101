/*
 * Plays a short drama as a vertical pager of episodes: one RecyclerView page per episode, with a
 * single shared player view moved into whichever page the snap helper settles on. Data arrives in
 * two steps: an optional placeholder page built from the launch extras, then the full episode list
 * and per-episode access map from the detail request, after which the pager is scrolled back to
 * the wanted episode. Each settle reports progress for the outgoing episode, may first show a
 * fullscreen ad, and then binds the page. Binding either starts playback or opens the unlock
 * dialog. A 300 ms ticker drives the progress bar, the trial countdown and progress reporting, and
 * a landscape controller takes over the same player for rotated fullscreen.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavel.vod.R;
import cn.calsavel.vod.bean.BaseResult;
import cn.calsavel.vod.bean.PlayScoreBean;
import cn.calsavel.vod.bean.ShortDramaDetailBean;
import cn.calsavel.vod.bean.ShortDramaFeedBean;
import cn.calsavel.vod.bean.VodBean;
import cn.calsavel.vod.netservice.dto.MovieFavoriteStatusData;

import com.blankj.utilcode.util.BarUtils;
import com.dueeeke.videoplayer.player.VideoView;

import app.auth.ThemeColorHelper;
import app.auth.PlayCache;
import app.auth.Retrofit2Utils;
import app.auth.ShortDramaIdStore;

import app.ads.ApiService;

import ad.apex.UnifiedAdManager;

import app.media.CountFormatter;
import app.media.PlaybackReporter;
import media.PlayerFactories;
import app.media.ShortDramaShare;

import io.reactivex.disposables.Disposable;

import io.reactivex.Observer;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 短剧竖屏播放器页。
 *
 * <p>页面布局由 RecyclerView 承载「剧集分页列表」，一个 item 对应一集，
 * 用户上下翻页即切换剧集。播放能力通过共享的 {@link VideoView} 实例实现：
 * 每翻到一集时将其绑定到当前页面的容器中，销毁时释放。</p>
 */
public class ShortDramaPlayerActivity extends AppCompatActivity {

    /**
     * Intent keys written by start() and read back in readIntentExtras(); the two must stay in
     * step, and each read default applies when a key is absent.
     */
    public static final String EXTRA_CONTENT_ID = "extra_content_id";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_COVER = "extra_cover";
    public static final String EXTRA_TOTAL_EPISODES = "extra_total_episodes";
    public static final String EXTRA_INITIAL_EPISODE_ID = "extra_initial_episode_id";
    public static final String EXTRA_INITIAL_PLAY_URL = "extra_initial_play_url";

    /**
     * Drama id; a value of 0 or below makes loadDetail, loadFavoriteStatus, saveProgress and
     * recordPlayHistory return without doing anything.
     */
    private long contentId;
    private String title;
    private String cover;
    /**
     * Starts from the extra (default 1) and is replaced by the real episode count once details
     * load; 1 or less switches every label to the single-episode wording and hides the selector
     * arrow.
     */
    private int totalEpisodes;
    /** 初始定位的剧集 id，解锁后会更新为解锁回调返回的剧集 id。 */
    private long initialEpisodeId;
    /**
     * Used only to build the placeholder page in setupPager, so playback can begin before the
     * detail request returns.
     */
    private String initialPlayUrl;

    /**
     * Adapter data: page index equals list index, so currentIndex, loadedEpisodeIndex and adapter
     * positions all index into this list.
     */
    private final List<ShortDramaFeedBean.Episode> episodes = new ArrayList<>();
    /**
     * Access rules keyed by the episode id as a decimal string, via String.valueOf(episode.id); an
     * episode with no entry is treated as freely playable at every place it is looked up.
     */
    private final Map<String, ShortDramaFeedBean.Access> accesses = new HashMap<>();

    private RecyclerView episodePager;
    private LinearLayoutManager layoutManager;
    private PagerSnapHelper snapHelper;
    private EpisodePageAdapter episodeAdapter;
    /**
     * Index of the page last settled, or -1 when none; settleCurrentPage ignores a snap to this
     * same index, so it is reset to -1 before a reload to force a rebind.
     */
    private int currentIndex = -1;
    private int scrollCount = 0;   // 用于控制插屏广告频率 (每 5 次触发一次)

    /**
     * The one VideoView shared by all pages; bindPage detaches it from its old parent and adds it
     * to the settled page's container. It is set to null only in onDestroy.
     */
    private VideoView player;
    private ShortDramaLandscapeController landscapeController;
    private View topBar;
    private TextView episodeTitleView;
    private LinearLayout speedButton;
    private TextView speedText;
    private ProgressBar loadingBar;

    /**
     * Speed applied on every bind and every fullscreen episode switch, and kept in step with the
     * landscape controller in both directions.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Stored and handed back to the settings dialog each time it opens.
     */
    private String quality = "自动";
    /**
     * 0 means off, a positive value is the minutes of a pending sleepRunnable, and -1 means pause
     * when the current episode finishes; the completion handler resets -1 to 0 so that case fires
     * once.
     */
    private int sleepMinutes = 0;
    /** 当前剧集是否已播放完毕 */
    private boolean episodeCompleted = false;

    /** 全屏播放数据缓存 */
    private ShortDramaFeedBean.Item currentItem;

    /**
     * Favorite flag and counters shared between the page views, the fullscreen Item snapshot and
     * the favorite request; toggleFavoriteState never lets favoriteCount drop below zero.
     */
    private boolean favorited = false;
    private long favoriteCount = 0L;
    private long commentCount = 0L;
    private boolean isLiked = false;
    /** 是否处于清屏模式（隐藏页面内信息层和顶部标题栏）。 */
    private boolean infoHidden = false;
    /** 当前已载入播放器的剧集索引，换集时判断是否复用播放会话。 */
    private int loadedEpisodeIndex = -1;

    /**
     * Main-looper handler, so the progress ticker and the sleep timer run on the UI thread and can
     * touch views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable sleepRunnable;
    private Runnable progressTicker;

    /**
     * Handles received in onSubscribe, kept so onDestroy can dispose requests still in flight and
     * no late callback touches the views of a destroyed activity.
     */
    private Disposable detailSubscription;
    private Disposable favoriteSubscription;
    /**
     * saveProgress hands it the current episode's position, duration and a force flag; forced
     * calls come from page change, pause, completion and teardown, while the ticker's calls are
     * not forced.
     */
    private final PlaybackReporter playHistoryRecorder = new PlaybackReporter();

    /**
     * A context that is not an Activity has no task to start into, so Android requires
     * FLAG_ACTIVITY_NEW_TASK in that case.
     */
    public static void start(Context context,
                             long contentId,
                             String title,
                             String cover,
                             int totalEpisodes,
                             long initialEpisodeId,
                             String initialPlayUrl) {
        Intent intent = new Intent(context, ShortDramaPlayerActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_CONTENT_ID, contentId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_COVER, cover);
        intent.putExtra(EXTRA_TOTAL_EPISODES, totalEpisodes);
        intent.putExtra(EXTRA_INITIAL_EPISODE_ID, initialEpisodeId);
        intent.putExtra(EXTRA_INITIAL_PLAY_URL, initialPlayUrl);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup comes first so the layout is inflated edge to edge under the transparent
        // bars.
        applyImmersiveWindow();
        setContentView(R.layout.activity_short_drama_player);
        // Extras are read before initViews because the header title depends on totalEpisodes and
        // title; the player is created before setupPager because the placeholder page may be bound
        // on the next frame, and bindPage uses the player.
        readIntentExtras();
        initViews();
        initPlayer();
        setupPager();
        // Both requests run at once; each refreshes the pager when it returns, in whichever order
        // that happens.
        loadFavoriteStatus();
        loadDetail();
    }

    /**
     * Lays the content out behind transparent status and navigation bars; the top bar's padding
     * then comes from onApplyWindowInsets so its buttons stay below the status bar.
     */
    private void applyImmersiveWindow() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        contentId = intent.getLongExtra(EXTRA_CONTENT_ID, 0L);
        title = intent.getStringExtra(EXTRA_TITLE);
        cover = intent.getStringExtra(EXTRA_COVER);
        // The default of 1 keeps the page in single-episode mode until details load.
        totalEpisodes = intent.getIntExtra(EXTRA_TOTAL_EPISODES, 1);
        initialEpisodeId = intent.getLongExtra(EXTRA_INITIAL_EPISODE_ID, 0L);
        initialPlayUrl = intent.getStringExtra(EXTRA_INITIAL_PLAY_URL);
    }

    private void initViews() {
        episodePager = findViewById(R.id.rv_episodes_pager);
        topBar = findViewById(R.id.rl_top_bar);
        episodeTitleView = findViewById(R.id.tv_header_episode_title);
        speedButton = findViewById(R.id.ll_speed_btn);
        speedText = findViewById(R.id.tv_speed_text);
        loadingBar = findViewById(R.id.pb_detail_loading);

        // Before any episode is bound, a single-episode drama with a title shows the title and
        // anything else shows episode 1; bindPage overwrites this later.
        if (episodeTitleView != null) {
            if (totalEpisodes <= 1 && !TextUtils.isEmpty(title)) {
                episodeTitleView.setText(title);
            } else {
                episodeTitleView.setText("第1集");
            }
        }

        findViewById(R.id.iv_player_back).setOnClickListener(v -> onBackClicked(v));

        findViewById(R.id.iv_player_more).setOnClickListener(v -> onMoreClicked(v));

        speedButton.setOnClickListener(v -> onSpeedClicked(v));

        // 适配屏幕顶部状态栏，防止刘海屏或状态栏挡住返回箭头
        ViewCompat.setOnApplyWindowInsetsListener(topBar, (v, insets) -> {
            return onApplyWindowInsets(v, insets);
        });
        
        // 请求 insets 分发以触发上述监听器
        ViewCompat.requestApplyInsets(topBar);
        if (topBar != null) {
            // Raised above the pager so page views added later do not draw over the back and more
            // buttons.
            topBar.bringToFront();
        }
    }

    private void initPlayer() {
        // One player for the whole activity; pages never own a player, they only host this one.
        player = new VideoView<>(this);
        player.setPlayerFactory(PlayerFactories.create());
        player.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
        // Looping is off so that completion reaches handlePlayState, which auto-advances or
        // applies the end-of-episode sleep setting.
        player.setLooping(false);
        player.addOnStateChangeListener(new VideoView.OnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                // Every play-state change is routed through handlePlayState, which updates the
                // current page's overlay and handles completion.
                handlePlayState(playState);
            }

            @Override
            public void onPlayerStateChanged(int playerState) {
            }
        });
    }

    private void setupPager() {
        // A vertical LinearLayoutManager plus PagerSnapHelper gives one full-height page per
        // episode; the snap helper's findSnapView is how the rest of the class learns which page
        // is showing.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        episodePager.setLayoutManager(layoutManager);
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(episodePager);

        episodeAdapter = new EpisodePageAdapter();
        episodePager.setAdapter(episodeAdapter);

        episodePager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 用户停止滑动时结算当前页
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Settling only at idle means a fling across several pages binds just the page
                    // it stops on.
                    settleCurrentPage();
                }
            }
        });

        // 先放入占位 item，待详情接口返回后会用真实剧集填充。
        if (initialEpisodeId > 0 && !TextUtils.isEmpty(initialPlayUrl)) {
            // The placeholder is built only when both an id and a URL were passed; its number and
            // name are fixed to episode 1, and the whole list is replaced when details load.
            ShortDramaFeedBean.Episode placeholder = new ShortDramaFeedBean.Episode();
            placeholder.id = initialEpisodeId;
            placeholder.episodeNo = 1;
            placeholder.displayName = "第1集";
            placeholder.playUrl = initialPlayUrl;
            episodes.add(placeholder);
            episodeAdapter.notifyDataSetChanged();
            // Posted so the RecyclerView has laid out the new page before settleCurrentPage asks
            // the snap helper for it.
            episodePager.post(this::settleCurrentPage);
        }
    }

    // ------------------------------------------------------------------
    // 顶部动作
    // ------------------------------------------------------------------

    /**
     * 系统 Back 键处理：全屏时先交给控制层处理，否则退出全屏；非全屏时走默认处理。
     */
    @Override
    public void onBackPressed() {
        if (player != null && player.isFullScreen()) {
            // 优先让控制层处理
            if (landscapeController != null && landscapeController.onBackPressed()) {
                return;
            }
            // When the controller does not consume Back, leaving fullscreen takes priority over
            // finishing the activity.
            exitFullScreen();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Runs on each ticker tick: it reports progress unforced, moves the current page's bar, and
     * enforces the trial limit of a locked episode that has trial seconds.
     */
    private void updateProgress() {
        if (player == null || currentIndex < 0 || episodes.isEmpty()) {
            return;
        }
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        saveProgress(position, duration, false);

        // The holder is null when the current page is not laid out; progress has still been
        // reported above in that case.
        RecyclerView.ViewHolder holder = episodePager.findViewHolderForAdapterPosition(currentIndex);
        if (!(holder instanceof EpisodePageAdapter.EpisodePageHolder)) {
            return;
        }
        EpisodePageAdapter.EpisodePageHolder epHolder = (EpisodePageAdapter.EpisodePageHolder) holder;
        ShortDramaProgressBar progressBar = epHolder.progressBar;
        TextView trialBubble = epHolder.trialBubble;

        if (progressBar != null && duration > 0 && !progressBar.isDragging()) {
            // Progress is kept in thousandths of the duration: at 30 000 ms of 120 000 ms the bar
            // gets 30000 × 1000 / 120000 = 250. While the user drags, the thumb is left alone.
            progressBar.setProgress((int) (position * 1000L / duration));
        }

        ShortDramaFeedBean.Episode episode = (currentIndex < episodes.size())
                ? episodes.get(currentIndex)
                : null;
        if (episode == null) {
            return;
        }

        // Trial mode applies only when the access exists, canPlay is false and trial seconds are
        // positive; in every other case the bubble is hidden.
        ShortDramaFeedBean.Access access = accesses.get(String.valueOf(episode.id));
        long limit = access != null ? access.getPlayableTrialSeconds() : 0L;

        if (access != null && !access.canPlay && limit > 0) {
            // A 10 s trial at position 7 500 ms gives playedSeconds 7 and remainingSeconds 3,
            // shown as 试看剩余 00:03 (90 s as 01:30); at 10 000 ms remaining reaches 0 and the
            // else branch runs.
            long playedSeconds = position / 1000;
            long remainingSeconds = limit - playedSeconds;
            if (remainingSeconds > 0) {
                if (trialBubble != null && (progressBar == null || !progressBar.isDragging())) {
                    trialBubble.setVisibility(View.VISIBLE);
                    trialBubble.setText(String.format(Locale.getDefault(), "试看剩余 %02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
                }
            } else {
                // Pausing first keeps the locked part from playing while the unlock dialog is
                // open.
                player.pause();
                if (trialBubble != null) {
                    trialBubble.setVisibility(View.GONE);
                }
                stopProgressTicker();
                showUnlockDialog(episode, access);
            }
        } else if (trialBubble != null) {
            trialBubble.setVisibility(View.GONE);
        }
    }

    /**
     * The top padding is the larger of 40 dp and the tallest top inset plus 4 dp. At density 3, a
     * 96 px status bar gives 96 + 12 = 108, so the 120 px floor wins; a 130 px inset gives 142. A
     * failing BarUtils read leaves its value at 0, and the insets are returned unchanged.
     */
    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        int statusBarInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        int navigationBarInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top;
        int statusBarHeight = 0;
        try {
            statusBarHeight = BarUtils.getStatusBarHeight();
        } catch (Throwable ignored) {}
        
        int topInset = Math.max(statusBarHeight, Math.max(statusBarInset, navigationBarInset));
        int minTopPadding = dpToPx(40);
        int targetPadding = Math.max(minTopPadding, topInset + dpToPx(4));
        
        v.setPadding(v.getPaddingStart(), targetPadding, v.getPaddingEnd(), dpToPx(8));
        return insets;
    }

    // ------------------------------------------------------------------
    // 操作回调 (类实例方法引用)
    // ------------------------------------------------------------------

    private void onBackClicked(View v) {
        finish();
    }

    private void onMoreClicked(View v) {
        showPlaybackSettings();
    }

    private void onSpeedClicked(View v) {
        showSpeedDialog();
    }

    // ------------------------------------------------------------------
    // 数据
    // ------------------------------------------------------------------

    private void loadDetail() {
        // Without a valid id nothing is requested, and the placeholder page, if any, stays the
        // only page.
        if (contentId <= 0) {
            return;
        }
        // The spinner shows only when no placeholder page is on screen, so a playing placeholder
        // is not covered.
        if (episodes.isEmpty()) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .getShortDramaDetail(contentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<ShortDramaDetailBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        detailSubscription = d;
                    }

                    @Override
                    public void onNext(BaseResult<ShortDramaDetailBean> result) {
                        // The spinner is hidden for any response, including a failed one, which
                        // leaves the current pages as they were.
                        loadingBar.setVisibility(View.GONE);
                        if (result == null || !result.isSuccess() || result.getData() == null) {
                            return;
                        }
                        ShortDramaDetailBean bean = result.getData();
                        // Counters are taken before the empty-episodes check, so they update even
                        // when the episode list is missing.
                        if (bean.stats != null) {
                            favoriteCount = bean.stats.favoriteCount;
                            commentCount = bean.stats.commentCount;
                        }
                        if (bean.episodes == null || bean.episodes.isEmpty()) {
                            return;
                        }
                        // The whole list is replaced, placeholder included; accesses are replaced
                        // only when the response carries them, otherwise the earlier entries stay.
                        episodes.clear();
                        episodes.addAll(bean.episodes);
                        if (bean.access != null) {
                            accesses.clear();
                            accesses.putAll(bean.access);
                        }
                        totalEpisodes = episodes.size();
                        episodeAdapter.notifyDataSetChanged();
                        // The target is the page whose id equals initialEpisodeId, falling back to
                        // page 0 when no id was given or none matches; after an unlock this is the
                        // unlocked episode.
                        int targetIndex = 0;
                        if (initialEpisodeId > 0) {
                            for (int i = 0; i < episodes.size(); i++) {
                                if (episodes.get(i).id == initialEpisodeId) {
                                    targetIndex = i;
                                    break;
                                }
                            }
                        }
                        // Reset so settleCurrentPage does not skip the target as already current,
                        // which it would when the target index equals the index already showing.
                        currentIndex = -1;
                        int scrollTo = targetIndex;
                        // Two nested posts: the first runs after the data change has been laid
                        // out, the second after the scroll has taken effect, so findSnapView
                        // returns the target page.
                        episodePager.post(() -> {
                            episodePager.scrollToPosition(scrollTo);
                            episodePager.post(ShortDramaPlayerActivity.this::settleCurrentPage);
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingBar.setVisibility(View.GONE);
                        Toast.makeText(ShortDramaPlayerActivity.this, "加载短剧分集失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void loadFavoriteStatus() {
        if (contentId <= 0) {
            return;
        }
        Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .getMovieFavoriteStatus((int) contentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<MovieFavoriteStatusData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        favoriteSubscription = d;
                    }

                    @Override
                    public void onNext(BaseResult<MovieFavoriteStatusData> result) {
                        if (result != null && result.isSuccess() && result.getData() != null) {
                            // Every page is rebound so visible favorite icons pick up the server's
                            // state; a failed request is ignored and the local default of false
                            // stays.
                            favorited = result.getData().getFavorited();
                            if (episodePager != null && episodePager.getAdapter() != null) {
                                episodePager.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    // ------------------------------------------------------------------
    // 滑动结算 / 绑定逻辑
    // ------------------------------------------------------------------

    private void settleCurrentPage() {
        // Central page-change path, reached from scroll idle, posted scrolls and refreshSnapPage.
        // It finds the snapped page, ignores it when already current, forces a progress report for
        // the outgoing episode, then switches index and binds.
        if (layoutManager == null || snapHelper == null || episodes.isEmpty()) {
            return;
        }
        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView == null) {
            return;
        }
        int position = layoutManager.getPosition(snapView);
        if (position == RecyclerView.NO_POSITION || position == currentIndex) {
            return;
        }
        // Must run before currentIndex changes, since saveProgress reads the episode at
        // currentIndex.
        saveProgressNow(true);
        currentIndex = position;
        episodeCompleted = false;
        // 每翻页 5 次先展示一次插屏广告，关闭后再绑定当前页。
        scrollCount++;
        // Every settled page change counts: the 5th, 10th, 15th and so on show the fullscreen ad
        // first and bind only in its callback. currentIndex already points at the new page while
        // the ad is up, so the outgoing episode and the ticker stop first (a release, as a pause
        // would report the old position under the new id); bindPage starts both again.
        if (scrollCount % 5 == 0) {
            stopProgressTicker();
            if (player != null) {
                player.release();
            }
            UnifiedAdManager.showFullscreenAd(this, "fullscreen", "short_drama", () -> {
                bindPage(position, snapView);
                return Unit.INSTANCE;
            });
        } else {
            bindPage(position, snapView);
        }
    }

    /**
     * Binds the given index to whatever view is snapped now, without the same-index check of
     * settleCurrentPage; with no snap view yet it falls back to a normal settle.
     */
    private void refreshSnapPage(int position) {
        if (layoutManager == null || snapHelper == null) {
            return;
        }
        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView != null) {
            bindPage(position, snapView);
        } else {
            settleCurrentPage();
        }
    }

    /**
     * Updates the current page's overlay for the new state and handles completion. The overlay
     * part needs the current page's holder; the completion part runs even without one.
     */
    private void handlePlayState(int playState) {
        if (currentIndex < 0 || currentIndex >= episodes.size()) {
            return;
        }
        RecyclerView.ViewHolder holder = episodePager.findViewHolderForAdapterPosition(currentIndex);
        if (holder instanceof EpisodePageAdapter.EpisodePageHolder) {
            EpisodePageAdapter.EpisodePageHolder pageHolder = (EpisodePageAdapter.EpisodePageHolder) holder;
            ImageView playPauseIcon = pageHolder.playPauseIcon;
            View errorLayout = pageHolder.errorLayout;
            View retryButton = pageHolder.errorRetryButton;
            ShortDramaProgressBar progressBar = pageHolder.progressBar;
            // Prepared and playing are the states where the video size is known, so the page
            // re-checks landscape and scaling here.
            if (playState == VideoView.STATE_PREPARED || playState == VideoView.STATE_PLAYING) {
                bindPlayerToHolder(pageHolder);
                if (playPauseIcon != null) {
                    playPauseIcon.setVisibility(View.GONE);
                }
                if (errorLayout != null) {
                    errorLayout.setVisibility(View.GONE);
                }
                if (progressBar != null) {
                    progressBar.setState(ShortDramaProgressBar.STATE_IDLE);
                }
            } else if (playState == VideoView.STATE_PAUSED) {
                // A pause forces a progress report, so the reported position matches where
                // playback stopped.
                saveProgressNow(true);
                if (playPauseIcon != null) {
                    playPauseIcon.setVisibility(View.VISIBLE);
                }
                if (progressBar != null) {
                    progressBar.setState(ShortDramaProgressBar.STATE_PAUSED);
                }
                bindPlayerToHolder(pageHolder);
            } else if (playState == VideoView.STATE_ERROR) {
                stopProgressTicker();
                if (playPauseIcon != null) {
                    playPauseIcon.setVisibility(View.GONE);
                }
                if (errorLayout != null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    if (retryButton != null) {
                        // The retry listener is set each time an error shows; it rebinds the
                        // current page, and because the error state is not among bindPage's active
                        // states, the URL is set again.
                        retryButton.setOnClickListener(v -> onRetryClicked(errorLayout, v));
                    }
                }
                Toast.makeText(this, "视频连接失败，若开启海外代理或VPN请尝试关闭后重试",
                        Toast.LENGTH_LONG).show();
            }
        }
        // Completion order: force a report, then the one-shot end-of-episode sleep, then
        // auto-advance; a sleep setting of -1 therefore also stops the auto-advance for this
        // episode.
        if (playState == VideoView.STATE_PLAYBACK_COMPLETED) {
            saveProgressNow(true);
            if (!episodeCompleted) {
                episodeCompleted = true;
            }
            // 定时休眠设为「本集播放完毕」时在此暂停
            if (sleepMinutes == -1) {
                sleepMinutes = 0;
                if (player != null) {
                    player.pause();
                }
                Toast.makeText(this, "本集已播完，定时休眠已生效", Toast.LENGTH_SHORT).show();
                return;
            }
            // Auto-advance needs a next page; the smooth scroll ends in SCROLL_STATE_IDLE, which
            // settles and binds the next episode through the usual path, ad counting included. The
            // last episode of a multi-episode drama just stops.
            if (totalEpisodes > 1 && currentIndex >= 0 && currentIndex < episodes.size() - 1) {
                Toast.makeText(this, "正在为您自动播放下一集", Toast.LENGTH_SHORT).show();
                episodePager.smoothScrollToPosition(currentIndex + 1);
                return;
            }
            // Single-episode dramas get a replay hint; the tap goes through onItemClicked, which
            // resumes the player.
            if (totalEpisodes <= 1) {
                Toast.makeText(this, "本剧已播完，点击屏幕可重新播放", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rebinds only when a snap view exists; bindPage itself hides the error layout again and loads
     * the URL afresh.
     */
    private void onRetryClicked(View errorLayout, View v) {
        errorLayout.setVisibility(View.GONE);
        if (layoutManager != null && snapHelper != null) {
            View snapView = snapHelper.findSnapView(layoutManager);
            if (snapView != null) {
                bindPage(currentIndex, snapView);
            }
        }
    }

    /**
     * Applies an episode to a page view: labels, player attachment, then one of three outcomes.
     * Locked without trial releases the player and opens the unlock dialog; no URL releases it and
     * opens the dialog only when locked; otherwise it plays. It ends by fixing the scale type and
     * landscape controls; out-of-range positions are ignored.
     */
    private void bindPage(int position, @NonNull View snapView) {
        if (position < 0 || position >= episodes.size()) {
            return;
        }
        ShortDramaFeedBean.Episode episode = episodes.get(position);
        View errorLayout = snapView.findViewById(R.id.layout_video_error);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
        // The name falls back to 第N集 from episodeNo, so episodeNo 3 with no displayName gives 第3集.
        String episodeName = !TextUtils.isEmpty(episode.displayName)
                ? episode.displayName
                : String.format(Locale.getDefault(), "第%d集", (int) episode.episodeNo);

        if (totalEpisodes <= 1) {
            episodeTitleView.setText(!TextUtils.isEmpty(title) ? title : "全1集");
        } else {
            episodeTitleView.setText(episodeName);
        }

        TextView bottomEpInfo = snapView.findViewById(R.id.tv_bottom_episode_info);
        ImageView arrowUp = snapView.findViewById(R.id.iv_arrow_up);
        if (bottomEpInfo != null) {
            if (totalEpisodes <= 1) {
                bottomEpInfo.setText("全1集 · 完结");
                if (arrowUp != null) {
                    arrowUp.setVisibility(View.GONE);
                }
            } else {
                // For episode 3 of 20 this reads 选集 · 第3集/全20集.
                bottomEpInfo.setText(String.format(Locale.getDefault(), "选集 · %s/全%d集", episodeName, totalEpisodes));
                if (arrowUp != null) {
                    arrowUp.setVisibility(View.VISIBLE);
                }
            }
        }

        FrameLayout videoContainer = snapView.findViewById(R.id.fl_video_container);
        if (videoContainer != null && player != null) {
            // A View can have only one parent, so the shared player is removed from the previous
            // page before being added here.
            if (player.getParent() instanceof ViewGroup) {
                ((ViewGroup) player.getParent()).removeView(player);
            }
            videoContainer.addView(player, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }

        ShortDramaFeedBean.Access access = accesses.get(String.valueOf(episode.id));
        // The player is released so nothing from the previous episode keeps playing, and
        // loadedEpisodeIndex is cleared so a later bind loads the URL again. The cover stays
        // visible under the unlock dialog.
        if (access != null && !access.canPlay && access.getPlayableTrialSeconds() == 0) {
            if (player != null) {
                player.pause();
                player.release();
            }
            loadedEpisodeIndex = -1;
            ImageView coverView = snapView.findViewById(R.id.iv_cover);
            if (coverView != null) {
                coverView.setVisibility(View.VISIBLE);
            }
            showUnlockDialog(episode, access);
            return;
        }

        String playUrl = episode.playUrl;
        if (TextUtils.isEmpty(playUrl)) {
            if (player != null) {
                player.pause();
                player.release();
            }
            loadedEpisodeIndex = -1;
            ImageView coverView = snapView.findViewById(R.id.iv_cover);
            if (coverView != null) {
                coverView.setVisibility(View.VISIBLE);
            }
            // An empty URL alone only shows the cover; the dialog opens only when the access also
            // says the episode cannot play.
            if (access != null && !access.canPlay) {
                showUnlockDialog(episode, access);
            }
        } else {
            ImageView coverView = snapView.findViewById(R.id.iv_cover);
            if (coverView != null) {
                coverView.setVisibility(View.GONE);
            }
            // The session is reused only when the player is in one of these active states and
            // already holds this same episode, as when refreshSnapPage rebinds the current page
            // after fullscreen. Then the URL is not set again and playback continues where it is;
            // any other case sets the URL and restarts.
            boolean alreadyPlaying = player.getCurrentPlayState() == VideoView.STATE_PLAYING
                    || player.getCurrentPlayState() == VideoView.STATE_PAUSED
                    || player.getCurrentPlayState() == VideoView.STATE_BUFFERING
                    || player.getCurrentPlayState() == VideoView.STATE_BUFFERED
                    || player.getCurrentPlayState() == VideoView.STATE_PREPARED
                    || player.getCurrentPlayState() == VideoView.STATE_PREPARING;
            boolean samePosition = position == loadedEpisodeIndex;
            boolean reuseSession = alreadyPlaying && samePosition;
            player.setSpeed(playbackSpeed);
            if (!reuseSession) {
                // A paused player would load the next URL paused (replay keeps play-when-ready
                // off), so it starts afresh from idle.
                if (player.getCurrentPlayState() == VideoView.STATE_PAUSED) {
                    player.release();
                }
                player.setUrl(playUrl);
                // start() is used only from the idle state; a player that has run before is
                // restarted with replay(true).
                if (player.getCurrentPlayState() == VideoView.STATE_IDLE) {
                    player.start();
                } else {
                    player.replay(true);
                }
                loadedEpisodeIndex = position;
            }
            // The ticker restarts on every bind, and updateProgress runs once now so the bar and
            // trial bubble are right before the first tick.
            startProgressTicker();
            updateProgress();
            // History is written on each bind that reaches playback, including a reused session.
            recordPlayHistory(episode, position);
            // An auto-advance in fullscreen: the controller shows the episode now playing.
            if (player.isFullScreen() && landscapeController != null && currentItem != null) {
                currentItem.firstEpisode = episode;
                currentItem.playUrl = playUrl;
                landscapeController.bindItem(currentItem, position);
            }

            // 预加载下一集视频URL
            int nextIndex = position + 1;
            if (nextIndex < episodes.size()) {
                ShortDramaFeedBean.Episode nextEpisode = episodes.get(nextIndex);
                ShortDramaFeedBean.Access nextAccess =
                        accesses.get(String.valueOf(nextEpisode.id));
                // Preloading uses a looser test than playback: any of canPlay, unlocked or an
                // accessMode of free counts, as does having no access entry. Only the single
                // episode right after this page is preloaded, and only when it has a URL.
                boolean nextPlayable = nextAccess == null
                        || nextAccess.canPlay
                        || nextAccess.unlocked
                        || "free".equalsIgnoreCase(nextAccess.accessMode);
                if (nextPlayable && !TextUtils.isEmpty(nextEpisode.playUrl)) {
                    ShortDramaPreloadManager.getInstance(this).startPreload(nextEpisode.playUrl);
                }
            }
        }
        // Landscape is decided from the cached set or from the size the player reports now; on a
        // fresh load the size is often unknown, so bindPlayerToHolder checks again on prepare.
        boolean landscape = isLandscapeVideo(position);
        View fullscreenWatchBtn = snapView.findViewById(R.id.btn_fullscreen_watch);
        if (fullscreenWatchBtn != null) {
            fullscreenWatchBtn.setVisibility(!infoHidden && landscape 
                ? View.VISIBLE : View.GONE);
            fullscreenWatchBtn.setOnClickListener(v -> onFullscreenWatchClicked(v));
        }
        // In fullscreen the scale type is set by enterFullScreen, so it is changed here only in
        // the page layout.
        if (player != null && !player.isFullScreen()) {
            player.setScreenScaleType(landscape
                    ? VideoView.SCREEN_SCALE_DEFAULT
                    : VideoView.SCREEN_SCALE_CENTER_CROP);
        }

        // The holder is found by position; if the page is not attached, visibility is applied
        // later by onBindViewHolder.
        RecyclerView.ViewHolder holderForAttach = episodePager.findViewHolderForAdapterPosition(position);
        if (holderForAttach instanceof EpisodePageAdapter.EpisodePageHolder) {
            bindPlayerToHolder((EpisodePageAdapter.EpisodePageHolder) holderForAttach);
        }
    }

    private void onFullscreenWatchClicked(View v) {
        enterFullScreen();
    }

    /**
     * Stops any running ticker first so only one loop posts itself; the first tick runs as soon as
     * the handler reaches it, then every 300 ms.
     */
    private void startProgressTicker() {
        stopProgressTicker();
        progressTicker = new Runnable() {
            @Override
            public void run() {
                updateProgress();
                mainHandler.postDelayed(this, 300);
            }
        };
        mainHandler.post(progressTicker);
    }

    /**
     * Turns clean-screen mode into view visibility for one page and the top bar; the
     * fullscreen-watch button also requires a landscape video.
     */
    private void applyInfoVisibility(@NonNull EpisodePageAdapter.EpisodePageHolder holder) {
        boolean visible = !infoHidden;
        holder.bottomMetaInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
        holder.rightActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        holder.fullscreenWatchButton.setVisibility(visible && holder.isLandscape
                ? View.VISIBLE
                : View.GONE);
        holder.infoToggleIcon.setImageResource(
                visible
                        ? R.drawable.ic_short_drama_info_hide
                        : R.drawable.ic_short_drama_info_restore);
        holder.infoToggleIcon.setContentDescription(
                visible ? "收起信息" : "还原信息");
        if (topBar != null) {
            topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only the current page is updated here; other pages pick up infoHidden through
     * applyInfoVisibility when they are bound.
     */
    private void setCleanScreenMode(boolean clean) {
        infoHidden = clean;
        if (topBar != null) {
            topBar.setVisibility(clean ? View.GONE : View.VISIBLE);
        }
        if (currentIndex >= 0 && currentIndex < episodes.size()) {
            RecyclerView.ViewHolder holder = episodePager.findViewHolderForAdapterPosition(currentIndex);
            if (holder instanceof EpisodePageAdapter.EpisodePageHolder) {
                applyInfoVisibility((EpisodePageAdapter.EpisodePageHolder) holder);
            }
        }
        if (clean) {
            Toast.makeText(this, "已开启清屏模式", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing the field lets start and stop be called any number of times.
     */
    private void stopProgressTicker() {
        if (progressTicker != null) {
            mainHandler.removeCallbacks(progressTicker);
            progressTicker = null;
        }
    }

    /**
     * Reports for the episode at currentIndex, so callers must call it before changing
     * currentIndex; a bad id or index means no report.
     */
    private void saveProgress(long position, long duration, boolean force) {
        if (contentId <= 0) {
            return;
        }
        if (currentIndex < 0 || currentIndex >= episodes.size()) {
            return;
        }
        ShortDramaFeedBean.Episode episode = episodes.get(currentIndex);
        if (episode == null) {
            return;
        }

        playHistoryRecorder.reportProgressIfDue(
                contentId,
                episode.id,
                position,
                duration,
                force
        );

    }

    /**
     * Reads position and duration from the shared player at call time.
     */
    private void saveProgressNow(boolean force) {
        if (player == null) {
            return;
        }
        saveProgress(player.getCurrentPosition(), player.getDuration(), force);
    }

    /**
     * Writes a local watch-history row, caches a summary, then broadcasts AddPlayScore.
     * saveOrUpdate with vodId = ? keeps one row per drama, updated to the latest episode; any
     * exception is swallowed so history never interrupts playback.
     */
    private void recordPlayHistory(ShortDramaFeedBean.Episode episode, int episodeIndex) {
        if (contentId <= 0 || episode == null) {
            return;
        }
        try {
            PlayScoreBean bean = new PlayScoreBean();
            bean.setVodId((int) contentId);
            bean.setVodName(!TextUtils.isEmpty(title) ? title : "短剧");
            bean.setVodImgUrl(!TextUtils.isEmpty(cover) ? cover : "");
            // Same naming fallback as the page labels.
            bean.setVodSelectedWorks(!TextUtils.isEmpty(episode.displayName) ? episode.displayName : "第" + (int) episode.episodeNo + "集");
            bean.setGoEpisodeId((int) episode.id);
            // urlIndex is the page index, not the episode number.
            bean.setUrlIndex(episodeIndex);
            bean.setLastViewTime(System.currentTimeMillis());
            bean.setDeviceType("mobile");
            bean.setShortDrama(true);
            ShortDramaIdStore.addId(contentId);
            bean.saveOrUpdate("vodId = ?", String.valueOf(contentId));

            VodBean vodBean = new VodBean();
            vodBean.setVodId((int) contentId);
            vodBean.setVodName(title);
            vodBean.setVodImgUrl(cover);
            vodBean.setEpisodeTotal(totalEpisodes);
            vodBean.setSourceType("short_drama");
            vodBean.setCategory("short_drama");

            PlayCache.getInstance().save(vodBean);
            sendBroadcast(new Intent("android.intent.action.AddPlayScore"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds an Item snapshot from the activity's fields and hands it, the episode list and the
     * access map to the landscape controller. It then attaches the controller to the shared player
     * and rotates. Controller callbacks write speed, favorite, comments and like back into the
     * same fields.
     */
    private void enterFullScreen() {
        if (player == null || currentIndex < 0 || currentIndex >= episodes.size()) {
            return;
        }
        // This is the episode now showing, stored in the Item's firstEpisode field.
        ShortDramaFeedBean.Episode firstEpisode = episodes.get(currentIndex);
        
        // The controller is created once and reused across fullscreen sessions; its callback is
        // replaced each time.
        if (landscapeController == null) {
            landscapeController = new ShortDramaLandscapeController(this);
        }

        currentItem = new ShortDramaFeedBean.Item();
        currentItem.content = new ShortDramaFeedBean.Content();
        currentItem.content.id = contentId;
        currentItem.content.title = title;
        currentItem.content.coverImg = cover;
        currentItem.content.episodeTotal = totalEpisodes;
        currentItem.content.currentEpisodes = totalEpisodes;
        currentItem.content.isFavorite = favorited;

        currentItem.stats = new ShortDramaFeedBean.Stats();
        currentItem.stats.favoriteCount = favoriteCount;
        currentItem.stats.commentCount = commentCount;

        currentItem.firstEpisode = firstEpisode;
        currentItem.playUrl = firstEpisode.playUrl;

        landscapeController.setCurrentSpeed(playbackSpeed);
        landscapeController.bindItem(currentItem, currentIndex);
        landscapeController.setEpisodes(episodes, accesses);

        landscapeController.setControllerCallback(new ShortDramaLandscapeController.ControllerCallback() {
            @Override
            public void onEpisodeSelected(int episodeIndex, ShortDramaFeedBean.Episode episode) {
                // When an episode object is passed, its id decides the index and overrides
                // episodeIndex; with no match the passed index is kept.
                if (episode != null) {
                    for (int i = 0; i < episodes.size(); i++) {
                        if (episodes.get(i).id == episode.id) {
                            episodeIndex = i;
                            break;
                        }
                    }
                }
                if (episodeIndex >= 0 && episodeIndex < episodes.size()) {
                    ShortDramaFeedBean.Episode selected = episodes.get(episodeIndex);
                    // currentIndex changes here without going through settleCurrentPage, so no
                    // page-change ad is counted; exitFullScreen later scrolls the pager to this
                    // index. The outgoing episode's progress is reported first.
                    saveProgressNow(true);
                    currentIndex = episodeIndex;
                    currentItem.firstEpisode = selected;
                    currentItem.playUrl = selected.playUrl;
                    landscapeController.bindItem(currentItem, episodeIndex);

                    // Playback restarts from scratch on the same player: release, new URL, current
                    // speed, start. Marked as loaded, so the rebind on exit keeps this session.
                    if (!TextUtils.isEmpty(selected.playUrl)) {
                        player.release();
                        player.setUrl(selected.playUrl);
                        player.setSpeed(playbackSpeed);
                        player.start();
                        loadedEpisodeIndex = episodeIndex;
                    }
                }
            }

            @Override
            public void onSpeedChanged(float speed) {
                playbackSpeed = speed;
                if (speedText != null) {
                    // 1.0 shows the plain label 倍速; other speeds show, for example, 1.5X or 2X
                    // through formatSpeed.
                    speedText.setText(playbackSpeed == 1.0f ? "倍速" : formatSpeed(playbackSpeed) + "X");
                }
            }

            @Override
            public void onFavoriteChanged(ShortDramaFeedBean.Item item, boolean isFavorite) {
                // The request (with count and rollback) goes through the page toggle, on any
                // attached page: every page shows the same drama-wide state.
                if (isFavorite != favorited && episodePager.getChildCount() > 0) {
                    EpisodePageAdapter.EpisodePageHolder page = (EpisodePageAdapter.EpisodePageHolder)
                            episodePager.getChildViewHolder(episodePager.getChildAt(0));
                    toggleFavoriteState(page.favoriteIcon, page.favoriteCountView);
                }
                favorited = isFavorite;
                if (currentItem != null && currentItem.content != null) {
                    currentItem.content.isFavorite = isFavorite;
                }
            }

            private void onCommentCountChanged(long totalCount) {
                commentCount = totalCount;
                if (currentItem != null && currentItem.stats != null) {
                    currentItem.stats.commentCount = totalCount;
                }
                if (landscapeController != null && currentItem != null) {
                    landscapeController.bindItem(currentItem, currentIndex);
                }
            }

            @Override
            public void onCommentsOpened(ShortDramaFeedBean.Item item) {
                // The comment sheet's new total flows back through onCommentCountChanged, which
                // also rebinds the controller so its count updates.
                new CommentSheetDialog(ShortDramaPlayerActivity.this, contentId, commentCount, newTotal -> {
                    onCommentCountChanged(newTotal);
                }).show();
            }

            @Override
            public void onLikeChanged(ShortDramaFeedBean.Item item, boolean isLiked) {
                ShortDramaPlayerActivity.this.isLiked = isLiked;
            }

            @Override
            public void onDetailRequested(ShortDramaFeedBean.Item item) {
            }

            @Override
            public void onShareRequested(ShortDramaFeedBean.Item item) {
                shareDrama();
            }

            @Override
            public void onFullScreenExit() {
                exitFullScreen();
            }
        });

        // From now on isLandscapeVideo treats this page as landscape, so its fullscreen button
        // stays available after returning.
        fullscreenPositions.add(currentIndex);
        // The controller is attached before startFullScreen, and the orientation request rotates
        // the activity to sensor landscape.
        player.setVideoController(landscapeController);
        player.setLooping(false);
        player.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        player.startFullScreen();
        landscapeController.show();

        // The controller's progress is seeded from the current position before its own updates
        // begin.
        long duration = player.getDuration();
        long pos = player.getCurrentPosition();
        landscapeController.updateProgress(duration, pos);
        landscapeController.startProgressUpdates();
    }

    /**
     * Reverses enterFullScreen: it takes back the speed the user may have changed in fullscreen,
     * rotates to portrait and detaches the controller. It then rebinds the page for currentIndex,
     * which may have changed through episode selection.
     */
    private void exitFullScreen() {
        if (player == null) {
            return;
        }
        // Fullscreen always exits with clean-screen mode off.
        infoHidden = false;

        if (landscapeController != null) {
            playbackSpeed = landscapeController.getCurrentSpeed();
            landscapeController.hide();
        }
        if (speedText != null) {
            speedText.setText(playbackSpeed == 1.0f ? "倍速" : formatSpeed(playbackSpeed) + "X");
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (player.isFullScreen()) {
            player.stopFullScreen();
        }
        player.setVideoController(null);
        boolean landscape = isLandscapeVideo(currentIndex);
        player.setScreenScaleType(landscape
                ? VideoView.SCREEN_SCALE_DEFAULT
                : VideoView.SCREEN_SCALE_CENTER_CROP);
        if (currentIndex >= 0) {
            int exitIndex = currentIndex;
            // The scroll comes first and refreshSnapPage is posted so it sees the scrolled page;
            // refreshSnapPage is used because settleCurrentPage would skip an index equal to
            // currentIndex.
            episodePager.scrollToPosition(exitIndex);
            episodePager.post(() -> {
                refreshSnapPage(exitIndex);
            });
        }
        startProgressTicker();
        updateProgress();
    }

    /**
     * Zero or negative gives 00:00 and 65 000 ms gives 01:05. 3 725 000 ms is 3 725 s, so 62 min,
     * 5 s and 1 h, giving 01:02:05.
     */
    private String formatTime(long timeMs) {
        if (timeMs <= 0) return "00:00";
        long totalSeconds = timeMs / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        long hours = minutes / 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes % 60, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Whole speeds drop the decimal, so 2.0 gives 2, while 1.5 stays 1.5.
     */
    private String formatSpeed(float speed) {
        if (Math.abs(speed - Math.round(speed)) < 0.01f) {
            return String.valueOf((int) speed);
        }
        return String.valueOf(speed);
    }

    // ------------------------------------------------------------------
    // 设置 / 速度 / 休眠
    // ------------------------------------------------------------------

    private void showSpeedDialog() {
        // The dialog's label is ignored; only the numeric speed is applied.
        new SpeedDialog(this, playbackSpeed, (speed, label) -> {
            onSpeedSelected(speed, label);
        }).show();
    }

    private void onSpeedSelected(float speed, String label) {
        applySpeed(speed);
    }

    private void shareDrama() {
        ShortDramaShare.shareDrama(this, title, contentId);
    }

    /**
     * The holder is captured so the new total lands on the page the sheet was opened from.
     */
    private void showCommentDialog(EpisodePageAdapter.EpisodePageHolder holder) {
        new CommentSheetDialog(this, contentId, commentCount, newTotal -> {
            onCommentCountUpdated(holder, newTotal);
        }).show();
    }

    private void onCommentCountUpdated(EpisodePageAdapter.EpisodePageHolder holder, long totalCount) {
        commentCount = totalCount;
        TextView countView = holder.commentCountView;
        if (countView != null) {
            countView.setText(CountFormatter.format(totalCount));
        }
        if (currentItem != null) {
            // currentItem exists only after fullscreen has been entered once, and its stats are
            // created when absent.
            if (currentItem.stats == null) {
                currentItem.stats = new ShortDramaFeedBean.Stats();
            }
            currentItem.stats.commentCount = totalCount;
        }
    }

    private void showPlaybackMenu() {
        // Falls back to the launch episode id when no page has been settled yet.
        long currentId = (currentIndex >= 0 && currentIndex < episodes.size())
                ? episodes.get(currentIndex).id
                : initialEpisodeId;
        new EpisodeListDialog(this, contentId, title, cover, totalEpisodes,
                currentId,
                favorited, (episode, access) -> {jumpToEpisode(episode, access);},
                isFavorite -> {setFavoriteState(isFavorite);})
                .show();
    }

    private void setFavoriteState(boolean favorite) {
        this.favorited = favorite;
        if (currentItem != null && currentItem.content != null) {
            currentItem.content.isFavorite = favorite;
        }
        episodeAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by id rather than index, and an id not in the list does nothing. The posted settle
     * makes the jump behave like a swipe, so it counts toward the ad frequency too. An episode the
     * list has just unlocked (still locked in this screen's accesses) goes through
     * handleUnlockResult, which reloads the detail on it.
     */
    private void jumpToEpisode(ShortDramaFeedBean.Episode episode,
                               ShortDramaFeedBean.Access access) {
        ShortDramaFeedBean.Access own = accesses.get(String.valueOf(episode.id));
        if (access != null && access.canPlay && own != null && !own.canPlay) {
            handleUnlockResult(access, episode, episode.id);
            return;
        }
        for (int i = 0; i < episodes.size(); i++) {
            if (episodes.get(i).id == episode.id) {
                episodePager.scrollToPosition(i);
                // 滚动后结算当前页
                episodePager.post(() -> settleCurrentPage());
                break;
            }
        }
    }

    /**
     * The dialog reports the unlocked episode id back to handleUnlockResult.
     */
    private void showUnlockDialog(ShortDramaFeedBean.Episode episode,
                                  ShortDramaFeedBean.Access access) {
        new UnlockDialog(this, contentId, title, episode, access, unlockEpisodeId -> {
            handleUnlockResult(access, episode, unlockEpisodeId);
        }).show();
    }

    /**
     * A content-wide unlock marks every known access as unlocked and playable. If the episode
     * already has a URL it plays on the spot; otherwise the unlocked id becomes the target and
     * details are reloaded, which moves the pager to it.
     */
    private void handleUnlockResult(ShortDramaFeedBean.Access access,
                                    ShortDramaFeedBean.Episode episode,
                                    long unlockedEpisodeId) {
        if (access != null && access.isContentUnlockScope()) {
            for (ShortDramaFeedBean.Access item : accesses.values()) {
                if (item != null) {
                    item.unlocked = true;
                    item.canPlay = true;
                }
            }
        }
        if (episode != null && !TextUtils.isEmpty(episode.playUrl) && player != null) {
            player.setUrl(episode.playUrl);
            player.start();
            startProgressTicker();
            return;
        }
        this.initialEpisodeId = unlockedEpisodeId;
        loadDetail();
    }


    /**
     * Each menu action goes to the same handler the page buttons use, so speed, quality and sleep
     * state stay in one place.
     */
    private void showPlaybackSettings() {
        new PlayerMoreDialog(this,
                playbackSpeed, quality, sleepMinutes,
                new PlayerMoreDialog.MoreMenuListener() {
                    @Override
                    public void onSpeedChanged(float speed, String label) {
                        applySpeed(speed);
                    }

                    @Override
                    public void onQualityChanged(String qualityLabel) {
                        applyQuality(qualityLabel);
                    }

                    @Override
                    public void onSleepTimerChanged(int minutes) {
                        scheduleSleepTimer(minutes);
                    }

                    @Override
                    public void onReport() {
                        Toast.makeText(ShortDramaPlayerActivity.this,
                                "感谢您的反馈，已将该剧信息提交平台核查",
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCleanScreen() {
                        setCleanScreenMode(true);
                    }
                }).show();
    }

    /**
     * Keeps the player, the landscape controller and the speed label in step; the label shows 倍速
     * at 1.0.
     */
    private void applySpeed(float speed) {
        playbackSpeed = speed;
        if (player != null) {
            player.setSpeed(speed);
        }
        if (landscapeController != null) {
            landscapeController.setCurrentSpeed(playbackSpeed);
        }
        if (speedText != null) {
            speedText.setText(playbackSpeed == 1.0f ? "倍速" : formatSpeed(playbackSpeed) + "X");
        }
        Toast.makeText(this, "倍速切换为 " + formatSpeed(speed) + "x", Toast.LENGTH_SHORT).show();
    }

    private void applyQuality(String qualityLabel) {
        quality = qualityLabel;
        Toast.makeText(this, "已切换画质为: " + qualityLabel, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any pending timer is cancelled first, so only the latest choice is active. -1 stays in
     * sleepMinutes for the completion handler, 0 or below turns the timer off, and a positive
     * value posts a pause: 30 minutes is 30 × 60 × 1000 = 1 800 000 ms.
     */
    private void scheduleSleepTimer(int minutes) {
        sleepMinutes = minutes;
        if (sleepRunnable != null) {
            mainHandler.removeCallbacks(sleepRunnable);
            sleepRunnable = null;
        }
        // -1 表示本集播放完毕后暂停
        if (minutes == -1) {
            Toast.makeText(this, "定时设定: 本集播放完毕后自动暂停", Toast.LENGTH_SHORT).show();
            return;
        }
        if (minutes <= 0) {
            sleepMinutes = 0;
            Toast.makeText(this, "已关闭定时休眠", Toast.LENGTH_SHORT).show();
            return;
        }
        sleepRunnable = this::pauseForSleepTimer;
        mainHandler.postDelayed(sleepRunnable, minutes * 60L * 1000L);
        Toast.makeText(this, "定时设定: " + minutes + "分钟后自动暂停", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fires once; when the player is already paused nothing happens and no toast appears.
     */
    private void pauseForSleepTimer() {
        if (player != null && player.isPlaying()) {
            player.pause();
            Toast.makeText(this, "定时休眠已到达，视频已暂停播放", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Optimistic toggle: state, count, icon and snapshot change at once, then the request runs and
     * any failure rolls them back. With a count of 10 and not favorited, the page shows 11, and a
     * failure restores 10.
     */
    private void toggleFavoriteState(ImageView favoriteIcon, TextView favoriteCountView) {
        boolean previous = favorited;
        boolean target = !previous;
        favorited = target;
        favoriteCount = Math.max(0L, favoriteCount + (target ? 1 : -1));
        favoriteCountView.setText(CountFormatter.format(favoriteCount));
        favoriteIcon.setImageResource(target
                ? R.drawable.ic_short_drama_star_filled
                : R.drawable.ic_short_drama_star_outline);
        if (currentItem != null && currentItem.content != null) {
            currentItem.content.isFavorite = target;
        }
        ApiService service = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class);
        (target ? service.goAddFavorite((int) contentId, Collections.emptyMap())
                : service.removeMovieFavorite((int) contentId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseResult<Object> result) {
                        if (result != null && result.isSuccess()) {
                            Toast.makeText(ShortDramaPlayerActivity.this,
                                    target ? "已加入追剧列表" : "已取消追剧",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            rollback();
                        }
                    }

                    // 请求失败时恢复收藏状态与计数
                    private void rollback() {
                        favorited = previous;
                        // Undoes the earlier step: a failed add subtracts one, a failed remove
                        // adds one, clamped at zero.
                        favoriteCount = Math.max(0L, favoriteCount + (previous ? 1 : -1));
                        favoriteCountView.setText(CountFormatter.format(favoriteCount));
                        favoriteIcon.setImageResource(previous
                                ? R.drawable.ic_short_drama_star_filled
                                : R.drawable.ic_short_drama_star_outline);
                        if (currentItem != null && currentItem.content != null) {
                            currentItem.content.isFavorite = previous;
                        }
                        Toast.makeText(ShortDramaPlayerActivity.this, "操作失败，请稍后重试",
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        rollback();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onResume() {
        // Resumes the shared player and restarts the ticker that onPause stopped.
        super.onResume();
        if (player != null) {
            player.resume();
            startProgressTicker();
        }
    }

    @Override
    public void onPause() {
        // Progress is forced before pausing, while the position is still where the user left.
        saveProgressNow(true);
        if (player != null) {
            player.pause();
        }
        stopProgressTicker();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Teardown order: final report, stop posted work, stop preloading, dispose requests, then
        // release the player and drop it so later checks see null.
        saveProgressNow(true);
        stopProgressTicker();
        if (sleepRunnable != null) {
            mainHandler.removeCallbacks(sleepRunnable);
            sleepRunnable = null;
        }
        ShortDramaPreloadManager.getInstance(this).stopPreload();
        if (detailSubscription != null && !detailSubscription.isDisposed()) {
            detailSubscription.dispose();
            detailSubscription = null;
        }
        if (favoriteSubscription != null && !favoriteSubscription.isDisposed()) {
            favoriteSubscription.dispose();
            favoriteSubscription = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * For example, 40 dp at density 2.75 rounds 110.0 to 110 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** 已判定为宽屏视频的 position，避免对同一个重复探测。 */
    private final Set<Integer> fullscreenPositions = new HashSet<>();

    /**
     * Answers from the cache first, then, for the current page once the shared player has prepared
     * it, from the size the player reports now (other pages answer false uncached). Only a
     * positive width greater than height is cached: 1920×1080 is cached as true, 720×1280 answers
     * false, and an unknown 0×0 size answers false without caching, so it is probed again on a
     * later call.
     */
    private boolean isLandscapeVideo(int position) {
        if (fullscreenPositions.contains(position)) {
            return true;
        }
        if (player != null && position == currentIndex
                && player.getCurrentPlayState() > VideoView.STATE_PREPARING) {
            int[] size = player.getVideoSize();
            if (size != null && size.length >= 2 && size[0] > 0 && size[1] > 0) {
                if (size[0] > size[1]) {
                    fullscreenPositions.add(position);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * 根据当前剧集是否为宽屏视频更新缩放方式和信息层显示。
     */
    private void bindPlayerToHolder(@NonNull EpisodePageAdapter.EpisodePageHolder holder) {
        // Uses currentIndex rather than the holder's own position, so it must be called for the
        // current page.
        holder.isLandscape = isLandscapeVideo(currentIndex);
        if (player != null && !player.isFullScreen()) {
            player.setScreenScaleType(holder.isLandscape
                    ? VideoView.SCREEN_SCALE_DEFAULT
                    : VideoView.SCREEN_SCALE_CENTER_CROP);
        }
        applyInfoVisibility(holder);
    }

    // ------------------------------------------------------------------
    // RecyclerView Adapter
    // ------------------------------------------------------------------

    public class EpisodePageAdapter extends RecyclerView.Adapter<EpisodePageAdapter.EpisodePageHolder> {

        @NonNull
        @Override
        public EpisodePageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_short_drama_fullscreen_page, parent, false);
            return new EpisodePageHolder(root);
        }

        /**
         * Fills one page from the episode at position and the activity's shared state; the player
         * itself is attached in bindPage, not here.
         */
        @Override
        public void onBindViewHolder(@NonNull EpisodePageHolder holder, int position) {
            ShortDramaFeedBean.Episode episode = episodes.get(position);
            // isLandscape is set before applyInfoVisibility, which reads it for the fullscreen
            // button.
            holder.isLandscape = isLandscapeVideo(position);
            applyInfoVisibility(holder);

            if (holder.progressBar != null) {
                holder.progressBar.setThemeColor(
                        ThemeColorHelper.getThemeColor(holder.itemView.getContext()));
                // 播放器处于暂停时进度条显示暂停态，否则显示播放态
                boolean isPaused = player != null
                        && player.getCurrentPlayState() == VideoView.STATE_PAUSED;
                holder.progressBar.setState(isPaused ? ShortDramaProgressBar.STATE_PAUSED : ShortDramaProgressBar.STATE_IDLE);
                // A new listener on each bind, bound to this holder; the bar reports progress in
                // thousandths of the duration.
                holder.progressBar.setOnSeekBarChangeListener(new ShortDramaProgressBar.OnSeekListener() {
                    @Override
                    public void onStartTrackingTouch(ShortDramaProgressBar bar) {
                        // Remembers whether playback was running so releasing the thumb can
                        // restore the same state.
                        holder.wasPlaying = player != null && player.isPlaying();
                        if (player == null) return;
                        long duration = player.getDuration();
                        long currentPosition = player.getCurrentPosition();
                        if (holder.dragTimeBubble != null) {
                            holder.dragTimeBubble.setVisibility(View.VISIBLE);
                            holder.dragTimeBubble.setText(String.format("%s/%s",
                                    formatTime(currentPosition),
                                    formatTime(duration)));
                        }
                        // Overlays turn INVISIBLE rather than GONE during the drag, so the layout
                        // does not shift under the finger.
                        if (holder.rightActionBar != null) holder.rightActionBar.setVisibility(View.INVISIBLE);
                        if (holder.bottomMetaInfo != null) holder.bottomMetaInfo.setVisibility(View.INVISIBLE);
                        if (holder.episodeSelectorRow != null) holder.episodeSelectorRow.setVisibility(View.INVISIBLE);
                        if (holder.fullscreenWatchButton != null) holder.fullscreenWatchButton.setVisibility(View.INVISIBLE);
                        if (holder.playPauseIcon != null) holder.playPauseIcon.setVisibility(View.INVISIBLE);
                        if (holder.trialBubble != null) holder.trialBubble.setVisibility(View.INVISIBLE);
                        
                        // 拖动时隐藏顶部导航栏
                        if (topBar != null) {
                            topBar.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(ShortDramaProgressBar bar) {
                        if (holder.dragTimeBubble != null) holder.dragTimeBubble.setVisibility(View.GONE);
                        if (holder.rightActionBar != null) holder.rightActionBar.setVisibility(View.VISIBLE);
                        if (holder.bottomMetaInfo != null) holder.bottomMetaInfo.setVisibility(View.VISIBLE);
                        if (holder.episodeSelectorRow != null) holder.episodeSelectorRow.setVisibility(View.VISIBLE);

                        // 恢复顶部导航栏
                        if (topBar != null) {
                            topBar.setVisibility(View.VISIBLE);
                        }
 
                        // Clean-screen mode is applied again after the restore above, since the
                        // restore makes those views visible in every case.
                        applyInfoVisibility(holder);
                        if (player != null) {
                            ShortDramaFeedBean.Episode ep = null;
                            int pos = holder.getAdapterPosition();
                            if (pos >= 0 && pos < episodes.size()) {
                                ep = episodes.get(pos);
                                ShortDramaFeedBean.Access acc = accesses.get(String.valueOf(ep.id));
                                // Reads as (locked with no trial) or (no URL); either way seeking
                                // is skipped and the unlock dialog opens.
                                if (acc != null && !acc.canPlay && acc.getPlayableTrialSeconds() == 0 || TextUtils.isEmpty(ep.playUrl)) {
                                    player.pause();
                                    player.release();
                                    showUnlockDialog(ep, acc);
                                    return;
                                }
                            }
                            long duration = player.getDuration();
                            if (duration > 0) {
                                // Progress 250 on a 120 000 ms video seeks to 120000 × 0.25 = 30
                                // 000 ms; with an unknown duration no seek is made.
                                long seekTarget = (long) (duration * (bar.getProgress() / 1000f));
                                player.seekTo(seekTarget);
                            }
                            
                            // With wasPlaying the ticker restarts; otherwise playback stays paused
                            // and the ticker is stopped.
                            if (holder.wasPlaying) {
                                player.start();
                                if (holder.playPauseIcon != null) holder.playPauseIcon.setVisibility(View.GONE);
                                bar.setState(ShortDramaProgressBar.STATE_IDLE);
                                startProgressTicker();
                            } else {
                                player.pause();
                                if (holder.playPauseIcon != null) holder.playPauseIcon.setVisibility(View.VISIBLE);
                                bar.setState(ShortDramaProgressBar.STATE_PAUSED);
                                stopProgressTicker();
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(ShortDramaProgressBar bar, int progress, boolean fromUser) {
                        // Only user changes update the bubble; programmatic setProgress calls from
                        // updateProgress are ignored here.
                        if (fromUser && player != null) {
                            long duration = player.getDuration();
                            if (duration > 0) {
                                long seekTarget = (long) (duration * (progress / 1000f));
                                if (holder.dragTimeBubble != null) {
                                    holder.dragTimeBubble.setText(String.format("%s/%s",
                                            formatTime(seekTarget),
                                            formatTime(duration)));
                                }
                            }
                        }
                    }
                });
            }

            String dramaName = title != null ? title : "短剧";
            holder.titleText.setText(String.format("%s ＞", dramaName));
            holder.titleText.setOnClickListener(v -> {
                // The title opens the episode list only for multi-episode dramas.
                if (totalEpisodes > 1) {
                    showPlaybackMenu();
                }
            });
            String episodeName = !TextUtils.isEmpty(episode.displayName)
                    ? episode.displayName
                    : String.format(Locale.getDefault(), "第%d集", (int) episode.episodeNo);

            if (totalEpisodes <= 1) {
                holder.introView.setText("全1集 · 精彩剧情持续更新");
            } else {
                holder.introView.setText(String.format("%s · 精彩剧情持续更新", episodeName));
            }

            if (totalEpisodes <= 1) {
                holder.bottomEpisodeInfo.setText("全1集 · 完结");
                if (holder.arrowUpIcon != null) {
                    holder.arrowUpIcon.setVisibility(View.GONE);
                }
                holder.bottomEpisodeSelector.setOnClickListener(v -> showSingleEpisodeToast(v));
            } else {
                holder.bottomEpisodeInfo.setText(String.format(Locale.getDefault(), "选集 · %s/全%d集", episodeName, totalEpisodes));
                if (holder.arrowUpIcon != null) {
                    holder.arrowUpIcon.setVisibility(View.VISIBLE);
                }
                holder.bottomEpisodeSelector.setOnClickListener(v -> onSelectorClicked(v));
            }

            // Tapping the page toggles play and pause, except that a locked or URL-less episode
            // opens the unlock dialog.
            holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));

            holder.infoToggleIcon.setOnClickListener(v -> onInfoToggleClicked(v));

            holder.fullscreenWatchButton.setOnClickListener(v -> onFullscreenClicked(v));

            // Favorite, comment and like views are drawn from the activity-wide fields, so every
            // page shows the same values.
            holder.favoriteIcon.setImageResource(favorited
                    ? R.drawable.ic_short_drama_star_filled
                    : R.drawable.ic_short_drama_star_outline);
            holder.favoriteCountView.setText(CountFormatter.format(favoriteCount));
            holder.commentCountView.setText(CountFormatter.format(commentCount));
            holder.likeIcon.setImageResource(isLiked
                    ? R.drawable.ic_short_drama_like_filled
                    : R.drawable.ic_short_drama_like_outline);

            holder.favoriteButton.setOnClickListener(v -> onFavoriteClicked(holder, v));

            holder.commentButton.setOnClickListener(v -> onCommentClicked(holder, v));

            holder.likeButton.setOnClickListener(v -> onLikeClicked(holder, v));

            holder.shareButton.setOnClickListener(v -> onShareClicked(v));
        }

        private void showSingleEpisodeToast(View v) {
            Toast.makeText(ShortDramaPlayerActivity.this, "本短剧共1集，已是完整剧集", Toast.LENGTH_SHORT).show();
        }

        private void onSelectorClicked(View v) {
            showPlaybackMenu();
        }

        private void onItemClicked(EpisodePageHolder holder, View v) {
            int currentPos = holder.getAdapterPosition();
            if (currentPos >= 0 && currentPos < episodes.size()) {
                ShortDramaFeedBean.Episode ep = episodes.get(currentPos);
                ShortDramaFeedBean.Access acc = accesses.get(String.valueOf(ep.id));
                if ((acc != null && !acc.canPlay && acc.getPlayableTrialSeconds() == 0) 
                    || TextUtils.isEmpty(ep.playUrl)) {
                    showUnlockDialog(ep, acc);
                    return;
                }
            }
            // resume() rather than start(), so a tap continues from the paused position.
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.resume();
                }
            }
        }

        private void onInfoToggleClicked(View v) {
            setCleanScreenMode(!infoHidden);
        }

        private void onFullscreenClicked(View v) {
            enterFullScreen();
        }

        private void onFavoriteClicked(EpisodePageHolder holder, View v) {
            toggleFavoriteState(holder.favoriteIcon, holder.favoriteCountView);
        }

        private void onCommentClicked(EpisodePageHolder holder, View v) {
            showCommentDialog(holder);
        }

        /**
         * The like state lives only in isLiked; other pages pick it up when they are rebound.
         */
        private void onLikeClicked(EpisodePageHolder holder, View v) {
            isLiked = !isLiked;
            holder.likeIcon.setImageResource(isLiked
                    ? R.drawable.ic_short_drama_like_filled
                    : R.drawable.ic_short_drama_like_outline);
        }

        private void onShareClicked(View v) {
            ShortDramaShare.shareDrama(ShortDramaPlayerActivity.this, title, contentId);
        }

        /**
         * One page per episode; the placeholder alone gives a count of 1 before details load.
         */
        @Override
        public int getItemCount() {
            return episodes.size();
        }

        /**
         * Holds one page's views plus two bits of page state: wasPlaying for the drag gesture and
         * isLandscape for the fullscreen button.
         */
        public class EpisodePageHolder extends RecyclerView.ViewHolder {

            public final FrameLayout frameContainer;
            public final ImageView playPauseIcon;
            public final View errorLayout;
            public final View errorRetryButton;
            public final TextView titleText;
            public final TextView introView;

            public final View episodeSelectorRow;
            public final LinearLayout bottomEpisodeSelector;
            public final TextView bottomEpisodeInfo;
            public final ImageView arrowUpIcon;

            public final View bottomPlayerInfo;
            public final View bottomMetaInfo;
            public final View rightActionBar;
            public final View fullscreenWatchButton;
            public final ImageView infoToggleIcon;

            public final ShortDramaProgressBar progressBar;
            public final TextView dragTimeBubble;
            public final TextView trialBubble;

            public final LinearLayout favoriteButton;
            public final ImageView favoriteIcon;
            public final TextView favoriteCountView;
            public final LinearLayout commentButton;
            public final TextView commentCountView;
            public final LinearLayout likeButton;
            public final ImageView likeIcon;
            public final LinearLayout shareButton;

            // 拖拽时是否正在播放，用于松手后决定自动开始还是保持暂停。
            public boolean wasPlaying;

            /** 当前剧集视频是否为宽屏（width > height），决定缩放方式和全屏按钮显示。 */
            public boolean isLandscape;

            public EpisodePageHolder(View itemView) {
                super(itemView);
                frameContainer = itemView.findViewById(R.id.fl_video_container);
                playPauseIcon = itemView.findViewById(R.id.iv_play_pause_icon);
                errorLayout = itemView.findViewById(R.id.layout_video_error);
                errorRetryButton = itemView.findViewById(R.id.btn_error_retry);
                titleText = itemView.findViewById(R.id.tv_drama_title);
                introView = itemView.findViewById(R.id.tv_drama_intro);
                episodeSelectorRow = itemView.findViewById(R.id.ll_episode_selector_row);
                bottomEpisodeSelector = itemView.findViewById(R.id.ll_bottom_episode_selector);
                bottomEpisodeInfo = itemView.findViewById(R.id.tv_bottom_episode_info);
                arrowUpIcon = itemView.findViewById(R.id.iv_arrow_up);
                bottomPlayerInfo = itemView.findViewById(R.id.ll_bottom_player_info);
                bottomMetaInfo = itemView.findViewById(R.id.ll_bottom_meta_info);
                rightActionBar = itemView.findViewById(R.id.ll_right_action_bar);
                fullscreenWatchButton = itemView.findViewById(R.id.btn_fullscreen_watch);
                infoToggleIcon = itemView.findViewById(R.id.iv_info_toggle);
                progressBar = itemView.findViewById(R.id.pb_video_progress);
                dragTimeBubble = itemView.findViewById(R.id.tv_drag_time_bubble);
                trialBubble = itemView.findViewById(R.id.tv_trial_bubble);
                favoriteButton = itemView.findViewById(R.id.ll_action_favorite);
                favoriteIcon = itemView.findViewById(R.id.iv_action_favorite);
                favoriteCountView = itemView.findViewById(R.id.tv_favorite_count);
                commentButton = itemView.findViewById(R.id.ll_action_comment);
                commentCountView = itemView.findViewById(R.id.tv_comment_count);
                likeButton = itemView.findViewById(R.id.ll_action_like);
                likeIcon = itemView.findViewById(R.id.iv_action_like);
                shareButton = itemView.findViewById(R.id.ll_action_share);
            }
        }
    }
}
