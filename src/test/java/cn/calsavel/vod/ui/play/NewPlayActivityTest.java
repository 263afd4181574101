/*
 * NewPlayActivity as a deep link opens it, with a VodBean that holds only an id: it gets the
 * detail from the backend stand-in, resolves the chosen episode (deep_link_nid) and plays the
 * placeholder video it is given.
 */
package cn.calsavel.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.calsavel.vod.bean.VodBean;
import media.TestCodecs;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewPlayActivityTest {
    @Test
    public void playsTheDeepLinkedEpisode() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        TestCodecs.install();
        VodBean vod = new VodBean();
        vod.setVodId(101);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPlayActivity.class)
                .putExtra(NewPlayActivity.KEY_VOD, vod)
                .putExtra(NewPlayActivity.KEY_DEEP_LINK_NID, 5002);
        NewPlayActivity activity = Robolectric.buildActivity(NewPlayActivity.class, intent).setup().get();

        for (int i = 0; i < 500 && activity.videoView.getCurrentPosition() < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertTrue(activity.videoView.getCurrentPosition() >= 500);
        assertEquals("山海行", activity.mVodBean.title());
        assertEquals(1, activity.urlIndex);
        assertEquals(1, s.requests("GET", "content/movie/detail").size());
        assertTrue(s.requests("POST", "content/play/resolve").get(0).body.contains("\"episodeId\":5002"));
    }
}
