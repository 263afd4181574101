/*
 * The short-drama player parts with the real player (ExoPlayer under the video player library,
 * codecs from media.TestCodecs) against the stand-in's placeholder video: a preload fills the
 * shared cache and the player then plays from it without fetching those bytes again; a
 * cancelled preload fetches nothing more.
 */
package cn.calsavel.vod.ui.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dueeeke.videoplayer.player.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import media.PlayerFactories;
import media.TestCodecs;
import stubserver.MediaRoutes;
import stubserver.StubServer;

/**
 * Two Robolectric tests run the short-drama preloader against a StubServer that is started and
 * reset at the start of each test. The first test preloads an MP4 and waits for the preloader's
 * executor to finish. It then plays the same URL through a VideoView and counts the server's GETs
 * under /media/. The second test holds the server's media route on a latch, cancels the preload
 * while that request is open, releases the latch, and checks what reached the cache. Both tests
 * get the preload and cache managers through getInstance with the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerCacheTest {
    @Test
    public void preloadedVideoPlaysFromTheCache() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        TestCodecs.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = s.base + "/media/placeholder.mp4";

        ShortDramaPreloadManager preloader = ShortDramaPreloadManager.getInstance(activity);
        preloader.preload(url);
        // Waiting on an empty task's future, with a 10 s limit, means the preload queued before it
        // has finished when the executor runs tasks in submission order; a stuck preload becomes a
        // timeout failure.
        preloader.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // The cache must already report the URL's leading range as held before any player exists;
        // otherwise the single-request check at the end would not show a cache hit.
        assertTrue(ShortDramaCacheManager.getInstance(activity).getCache().isCached(url, 0, 2091));

        VideoView<?> view = new VideoView<>(activity);
        activity.setContentView(view);
        // Keeps play-state changes in the order they arrive; player-state callbacks are ignored.
        List<Integer> states = new ArrayList<>();
        view.addOnStateChangeListener(new VideoView.OnStateChangeListener() {
            @Override
            public void onPlayerStateChanged(int playerState) {
            }

            @Override
            public void onPlayStateChanged(int playState) {
                states.add(playState);
            }
        });
        view.setPlayerFactory(PlayerFactories.create());
        view.setUrl(url);
        view.start();
        // first is the position at the first poll that saw playback and last at the latest one;
        // both stay -1 if playing was never seen, which fails the assertion below.
        long first = -1, last = -1;
        long deadline = System.currentTimeMillis() + 60_000;
        // Loops until completion or a 60 s wall-clock deadline; each pass advances Robolectric's
        // paused main looper by 10 ms so posted callbacks run, then sleeps 5 ms so the player's
        // own threads progress.
        while (!states.contains(VideoView.STATE_PLAYBACK_COMPLETED) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
            if (view.isPlaying()) {
                last = view.getCurrentPosition();
                if (first < 0) first = last;
            }
        }
        // The position must both advance and pass 1 s: first 40 and last 2900 passes, while a
        // stalled player with first equal to last fails.
        assertTrue("position moved: " + first + " -> " + last, last > first && last > 1000);
        assertEquals(Arrays.asList(VideoView.STATE_PREPARING, VideoView.STATE_PREPARED,
                VideoView.STATE_PLAYING), states.subList(0, 3));
        assertEquals(VideoView.STATE_PLAYBACK_COMPLETED, (int) states.get(states.size() - 1));
        // Exactly one media GET over the whole test, the preload's, so playback read its bytes
        // from the cache.
        assertEquals(1, s.requests("GET", "/media/").size());
        view.release();
    }

    @Test
    public void cancelledPreloadFetchesNothingMore() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaRoutes media = s.area(MediaRoutes.class);
        // The latch holds the media route's response open until it is counted down, so the cancel
        // lands while the first request is in flight.
        media.hold = new CountDownLatch(1);

        ShortDramaPreloadManager preloader = ShortDramaPreloadManager.getInstance(activity);
        preloader.preload(s.base + "/media/placeholder.m3u8");
        // Polls at most 500 times at 10 ms, about 5 s, until the server logs the first media GET.
        for (int i = 0; i < 500 && s.requests("GET", "/media/").isEmpty(); i++) Thread.sleep(10);
        // Cancel comes before the latch is released, so the held response returns to a preload
        // that is already cancelled.
        preloader.cancelAll();
        media.hold.countDown();
        preloader.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);

        // Only the playlist request was ever made; nothing further was fetched after the cancel.
        assertEquals(1, s.requests("GET", "/media/").size());
        // Keys ending in .ts would be segment entries; none may be in the cache.
        assertTrue(ShortDramaCacheManager.getInstance(activity).getCache().getKeys().stream()
                .noneMatch(k -> k.endsWith(".ts")));
    }
}
