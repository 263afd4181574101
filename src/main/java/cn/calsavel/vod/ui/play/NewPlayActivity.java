/*
 * The long-video play screen. It takes the VodBean of KEY_VOD; one that carries only an id (a deep
 * link, a watch-party room, a failed detail request) gets its detail from the backend first. It
 * picks the source (deep_link_sid, a source id; else the first) and the episode (deep_link_nid,
 * an episode id; else the first), turns the source's episodes into a PlayFromBean (each episode's
 * first quality address), resolves the episode's play address with EnhancedParser and plays it in
 * the video player library's VideoView with the app's player (media.PlayerFactories), showing the
 * parse states below it, and the detail part (VideoDetailFragment: the episodes and the playing
 * episode's download button) under them; a tapped episode row plays that episode the same way.
 * With skipping on for the title (SkipConfig), each episode starts after the intro and ends at the
 * outro's start as a played-out one does: manual mode takes the title's seconds, shared mode the
 * backend's rule (SkipBackend.getRule, as the settings panel shows it). The settings button opens
 * MoreSettingsDialog with the title and episode (setVodContext); its sleep timer closes this
 * screen after the minutes chosen (or when the episode ends). Without that context the dialog
 * reads this screen's mVodBean and urlIndex by reflection, so the two fields keep their names.
 */
package cn.calsavel.vod.ui.play;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.ads.ApiService;
import app.auth.Retrofit2Utils;
import cn.calsavel.av.play.AvServiceLocator;
import cn.calsavel.av.play.MoreSettingsDialog;
import cn.calsavel.av.play.SkipBackend;
import cn.calsavel.av.play.SkipConfig;
import cn.calsavel.vod.R;
import cn.calsavel.vod.bean.PlayFromBean;
import cn.calsavel.vod.bean.UrlBean;
import cn.calsavel.vod.bean.VodBean;
import cn.calsavel.vod.jiexi.EnhancedParser;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import media.PlayerFactories;
import xyz.doikki.videoplayer.player.VideoView;

public class NewPlayActivity extends AppCompatActivity {
    public static final String KEY_VOD = "KEY_VOD";
    public static final String KEY_SHOW_PROGRESS = "KEY_SHOW_PROGRESS";
    public static final String KEY_DEEP_LINK_SID = "deep_link_sid";
    public static final String KEY_DEEP_LINK_NID = "deep_link_nid";
    public static final String KEY_WATCH_PARTY_ROOM_ID = "watch_party_room_id";
    public static final String KEY_WATCH_PARTY_ROOM_CODE = "watch_party_room_code";

    /** The title played; read by MoreSettingsDialog (getVod_id). */
    VodBean mVodBean;
    /** The episode's index in the source's episode list; read by MoreSettingsDialog. */
    int urlIndex;
    int sourceIndex;
    protected VideoView videoView;
    private TextView tvTitle;
    private TextView tvState;
    private Disposable detailRequest;
    /** The sleep timer chosen in the settings panel: 0 off, minutes, or -1 (end of the episode). */
    private int sleepMinutes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sleepTimer = this::finish;
    /** The source's episodes (first quality address) and names, from play(). */
    private final List<UrlBean> urls = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    /** Where the episode playing ends when skipping (the outro's start, ms); 0: at its own end. */
    private long outroStartMs;
    private final Runnable outroWatch = new Runnable() {
        @Override
        public void run() {
            if (outroStartMs <= 0 || isDestroyed() || videoView.getCurrentPlayState() == VideoView.STATE_PLAYBACK_COMPLETED) return;
            if (videoView.getCurrentPosition() < outroStartMs) {
                handler.postDelayed(this, 200);
                return;
            }
            videoView.pause();
            videoView.onCompletion(); // the player's own end: STATE_PLAYBACK_COMPLETED to the listeners
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_play);
        videoView = findViewById(R.id.video_view);
        videoView.setPlayerFactory(PlayerFactories.create());
        tvTitle = findViewById(R.id.tv_play_title);
        tvState = findViewById(R.id.tv_play_state);
        findViewById(R.id.btn_play_settings).setOnClickListener(v -> new MoreSettingsDialog(this)
                .setVodContext(mVodBean.getId(), urlIndex)
                .setDurationSeconds((int) (videoView.getDuration() / 1000))
                .setInitialTimerMinutes(sleepMinutes)
                .setOnTimerSelectedListener(minutes -> {
                    sleepMinutes = minutes;
                    handler.removeCallbacks(sleepTimer);
                    if (minutes > 0) handler.postDelayed(sleepTimer, minutes * 60_000L);
                })
                .show());
        videoView.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                // after the callback: the player then seeks back to the position it last read
                if (playState == VideoView.STATE_PREPARED) handler.post(NewPlayActivity.this::applySkip);
                if (playState == VideoView.STATE_PLAYBACK_COMPLETED && sleepMinutes == -1) finish();
            }
        });
        mVodBean = (VodBean) getIntent().getSerializableExtra(KEY_VOD);
        if (mVodBean == null) {
            finish();
            return;
        }
        tvTitle.setText(mVodBean.title());
        if (mVodBean.getPlaySources() == null || mVodBean.getPlaySources().isEmpty()) {
            loadDetail();
        } else {
            play();
        }
    }

    private void loadDetail() {
        tvState.setText("正在加载详情...");
        detailRequest = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .getVideoDetail(mVodBean.getId(), "app", System.currentTimeMillis())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.getData() != null) mVodBean = result.getData();
                    play();
                }, e -> tvState.setText("详情加载失败: " + e.getMessage()));
    }

    private void play() {
        tvTitle.setText(mVodBean.title());
        List<VodBean.GoMoviePlaySource> sources = mVodBean.getPlaySources();
        if (sources == null || sources.isEmpty()) {
            tvState.setText("暂无播放源");
            return;
        }
        int sid = getIntent().getIntExtra(KEY_DEEP_LINK_SID, 0);
        int nid = getIntent().getIntExtra(KEY_DEEP_LINK_NID, 0);
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).id == sid) sourceIndex = i;
        }
        List<VodBean.GoMovieEpisode> episodes = mVodBean.getEpisodesForSource(sources.get(sourceIndex).id);
        if (episodes != null) {
            for (VodBean.GoMovieEpisode ep : episodes) {
                if (ep.episodeId == nid) urlIndex = urls.size();
                urls.add(new UrlBean(ep.qualities != null && !ep.qualities.isEmpty() ? ep.qualities.get(0).playUrl : null));
                names.add(ep.name);
            }
        }
        playEpisode(urlIndex);
    }

    /** Plays the episode at index of the source's list (also a tapped row of VideoDetailFragment). */
    void playEpisode(int index) {
        urlIndex = index;
        outroStartMs = 0;
        videoView.release();
        if (!urls.isEmpty() && !isFinishing()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_video_detail, VideoDetailFragment.newInstance(
                    urls.get(urlIndex).getUrl(), mVodBean.title(), mVodBean.cover(), names)).commitAllowingStateLoss();
        }
        EnhancedParser.parsePlayUrl(mVodBean, new PlayFromBean(urls, null), urlIndex, sourceIndex,
                UUID.randomUUID().toString(), new EnhancedParser.ParseListener() {
                    @Override
                    public void onStateChanged(int state, String message) {
                        tvState.setText(message);
                    }

                    @Override
                    public void onSuccess(String url, Map<String, String> headers) {
                        if (isDestroyed()) return;
                        videoView.setUrl(url, headers);
                        videoView.start();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        tvState.setText(errorMsg);
                    }
                });
    }

    /** With skipping on for the title: manual mode's seconds, or the shared rule of this episode. */
    private void applySkip() {
        int id = mVodBean.getId();
        if (!SkipConfig.isEnabled(id)) return;
        long duration = videoView.getDuration();
        if (SkipConfig.isManualMode(id)) {
            int tail = SkipConfig.getTailSeconds(id);
            skip(SkipConfig.getHeadSeconds(id) * 1000L, tail > 0 ? duration - tail * 1000L : 0);
            return;
        }
        int episode = urlIndex;
        AvServiceLocator.getSkipBackend().getRule(id, String.valueOf(episode + 1), "default",
                duration >= 1000 ? (int) (duration / 1000) : null, new SkipBackend.Callback<Map<String, Object>>() {
                    @Override
                    public void onSuccess(Map<String, Object> rule) {
                        handler.post(() -> {
                            if (episode == urlIndex) skip(millis(rule.get("intro_end")), millis(rule.get("outro_start")));
                        });
                    }

                    @Override
                    public void onError(int code, String errorMsg) {
                    }
                });
    }

    private static long millis(Object seconds) {
        return seconds instanceof Number ? (long) (((Number) seconds).doubleValue() * 1000) : 0;
    }

    /** Seeks past the intro and watches for the outro's start (outroStartMs <= 0: none). */
    private void skip(long introEndMs, long outroStartMs) {
        if (videoView.getCurrentPosition() < introEndMs) videoView.seekTo(introEndMs);
        this.outroStartMs = outroStartMs;
        handler.removeCallbacks(outroWatch);
        handler.post(outroWatch);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (detailRequest != null) detailRequest.dispose();
        handler.removeCallbacks(sleepTimer);
        EnhancedParser.cancelAllParseTasks();
        videoView.release();
    }
}
