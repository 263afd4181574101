/*
 * EnhancedParser against the backend stand-in: a resolve that fails once (HTTP 503) is retried and
 * then plays, and is served from PlayCache the next time; a resolve that times out is retried too
 * (a time-out is no cancel).
 */
package cn.calsavel.vod.jiexi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ads.ApiService;
import app.auth.PlayCache;
import app.auth.Retrofit2Utils;
import cn.calsavel.vod.bean.PlayFromBean;
import cn.calsavel.vod.bean.UrlBean;
import cn.calsavel.vod.bean.VodBean;
import okhttp3.OkHttpClient;
import stubserver.LongVideoRoutes;
import stubserver.StubServer;

/**
 * Drives EnhancedParser.parsePlayUrl against the stub server and checks both what a Heard listener
 * recorded and the server's request log. resolve() fetches a movie's detail through ApiService,
 * builds a PlayFromBean from the first quality of each episode of the first source, starts parsing
 * episode 0 and polls the main looper for an outcome. The time-out test swaps EnhancedParser's
 * static client by reflection for one with a short read timeout and puts the original back in
 * finally.
 */
@RunWith(RobolectricTestRunner.class)
public class EnhancedParserTest {
    /**
     * Shared server handle; setUp resets it before each test so request counts in the asserts
     * start from that test.
     */
    private StubServer s;

    /** What the listener heard. */
    static final class Heard implements EnhancedParser.ParseListener {
        /**
         * Only the message text of each state is kept, so retries are matched by their wording.
         */
        final List<String> states = new ArrayList<>();
        /**
         * Both stay null until the matching callback; resolve() stops polling at the first one
         * set. Headers are not kept.
         */
        String url, error;

        @Override
        public void onStateChanged(int state, String message) {
            states.add(message);
        }

        @Override
        public void onSuccess(String url, Map<String, String> headers) {
            this.url = url;
        }

        @Override
        public void onError(String errorMsg) {
            error = errorMsg;
        }
    }

    @Before
    public void setUp() {
        s = StubServer.start();
        s.reset();
    }

    /** Resolves the first episode of a movie of the stand-in, as the play screen does. */
    private Heard resolve(int movieId) throws InterruptedException {
        VodBean vod = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .getVideoDetail(movieId, "app", null).blockingFirst().getData();
        List<UrlBean> urls = new ArrayList<>();
        // Only source 0 is used, and quality 0 of each episode.
        for (VodBean.GoMovieEpisode ep : vod.getPlaySources().get(0).episodes) {
            urls.add(new UrlBean(ep.qualities.get(0).playUrl));
        }
        Heard heard = new Heard();
        // Episode and source indices 0, 0 match the PlayCache.get(102, 0, 0) lookup below.
        EnhancedParser.parsePlayUrl(vod, new PlayFromBean(urls, null), 0, 0, "session-1", heard);
        // Up to 600 rounds of 20 ms, about 12 s; the Heard is returned even with no outcome, and
        // the asserts then fail.
        for (int i = 0; i < 600 && heard.url == null && heard.error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return heard;
    }

    @Test
    public void failedResolveIsRetriedThenCached() throws Exception {
        Heard heard = resolve(102);
        assertNull(heard.error);
        assertEquals(s.base + LongVideoRoutes.PLACEHOLDER_PATH, heard.url);
        assertTrue(heard.states.contains("解析重试中(1/4)..."));
        List<StubServer.Logged> posts = s.requests("POST", "content/play/resolve");
        // Two POSTs: the failing one and the retry that succeeds.
        assertEquals(2, posts.size());
        assertTrue(posts.get(0).body.contains("\"episodeId\":5101"));
        assertEquals(heard.url, PlayCache.getInstance().get(102, 0, 0).getUrl());

        // The second resolve of the same movie sends no POST; the count stays 2 and the URL comes
        // from PlayCache.
        Heard again = resolve(102);
        assertEquals(heard.url, again.url);
        assertEquals(2, s.requests("POST", "content/play/resolve").size());
    }

    @Test
    public void timedOutResolveIsRetried() throws Exception {
        Field field = EnhancedParser.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        // The 300 ms read timeout makes the first resolve for movie 103 time out.
        field.set(null, client.newBuilder().readTimeout(300, TimeUnit.MILLISECONDS).build());
        try {
            Heard heard = resolve(103);
            assertNull(heard.error);
            assertEquals(s.base + LongVideoRoutes.PLACEHOLDER_PATH, heard.url);
            assertEquals(2, s.requests("POST", "content/play/resolve").size());
        } finally {
            // The client is static, so it is restored to keep later tests on the original
            // timeouts.
            field.set(null, client);
        }
    }
}
