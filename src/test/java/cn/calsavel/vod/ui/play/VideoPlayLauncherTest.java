/*
 * VideoPlayLauncher: an id only (a long video) gets its detail from the backend stand-in and opens
 * NewPlayActivity with it; an id the stand-in doesn't know still opens NewPlayActivity with the
 * id; a known short drama opens the short-drama player on the history's episode, with no request.
 */
package cn.calsavel.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.ShortDramaIdStore;
import cn.calsavel.vod.bean.PlayScoreBean;
import cn.calsavel.vod.bean.VodBean;
import cn.calsavel.vod.ui.shortdrama.ShortDramaPlayerActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayLauncherTest {
    /**
     * Both fields are replaced in setUp, so each test gets a fresh server handle and host.
     */
    private StubServer s;
    private Activity activity;

    @Before
    public void setUp() {
        s = StubServer.start();
        s.reset();
        Utils.init(RuntimeEnvironment.getApplication());
        // A plain Activity is the context the launcher starts screens from.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls up to 500 rounds of 20 ms, about ten seconds, because the launcher may start a screen
     * only after a network answer. Each round idles the main looper and takes the next start
     * recorded on the application. It returns null on timeout, and callers then fail on
     * getComponent.
     */
    private Intent nextStarted() throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        return next;
    }

    @Test
    public void idOnlyGetsTheDetailAndOpensThePlayScreen() throws Exception {
        // Only id 201 is given, so the launcher must fetch the detail before it starts the screen.
        VideoPlayLauncher.playWithContext(activity, 201);
        Intent started = nextStarted();
        assertEquals(NewPlayActivity.class.getName(), started.getComponent().getClassName());
        VodBean vod = (VodBean) started.getSerializableExtra(NewPlayActivity.KEY_VOD);
        assertEquals("远山来信", vod.title());
        // Source 10 holds one episode, which shows that the extra carries the fetched detail and
        // not just the id.
        assertEquals(1, vod.getEpisodesForSource(10).size());
    }

    @Test
    public void unknownIdStillOpensThePlayScreen() throws Exception {
        VideoPlayLauncher.playWithContext(activity, 999);
        Intent started = nextStarted();
        assertEquals(NewPlayActivity.class.getName(), started.getComponent().getClassName());
        VodBean vod = (VodBean) started.getSerializableExtra(NewPlayActivity.KEY_VOD);
        // For an unknown id, the bean still carries the id but has no title.
        assertEquals(999, vod.getId());
        assertNull(vod.title());
    }

    @Test
    public void knownShortDramaOpensTheShortDramaPlayer() throws Exception {
        // Registering 301 as a short-drama id is what routes this launch to the short-drama
        // player.
        ShortDramaIdStore.addId(301L);
        PlayScoreBean history = new PlayScoreBean();
        history.setVodName("短剧一");
        // The history's episode id, 77, is expected as the player's initial-episode extra, read as
        // a long.
        history.setGoEpisodeId(77);
        VideoPlayLauncher.launchPlay(activity, 301, null, history);
        Intent started = nextStarted();
        assertEquals(ShortDramaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(301L, started.getLongExtra(ShortDramaPlayerActivity.EXTRA_CONTENT_ID, 0));
        assertEquals(77L, started.getLongExtra(ShortDramaPlayerActivity.EXTRA_INITIAL_EPISODE_ID, 0));
        // No detail request may be recorded, so this path decides from the stored id alone.
        assertTrue(s.requests("GET", "content/movie/detail").isEmpty());
    }
}
