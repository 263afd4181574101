/*
 * NewPlayActivity as a deep link opens it, with a VodBean that holds only an id: it gets the
 * detail from the backend stand-in, resolves the chosen episode (deep_link_nid) and hands the
 * placeholder video's address to the player.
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import cn.calsavel.vod.bean.VodBean;
import stubserver.LongVideoRoutes;
import stubserver.StubServer;
import xyz.doikki.videoplayer.player.BaseVideoView;

@RunWith(RobolectricTestRunner.class)
public class NewPlayActivityTest {
    @Test
    public void playsTheDeepLinkedEpisode() throws Exception {
        // Robolectric's MediaPlayer plays only what it is told about: any address, 3 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        StubServer s = StubServer.start();
        s.reset();
        VodBean vod = new VodBean();
        vod.setVodId(101);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPlayActivity.class)
                .putExtra(NewPlayActivity.KEY_VOD, vod)
                .putExtra(NewPlayActivity.KEY_DEEP_LINK_NID, 5002);
        NewPlayActivity activity = Robolectric.buildActivity(NewPlayActivity.class, intent).setup().get();

        Field url = BaseVideoView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        for (int i = 0; i < 500 && url.get(activity.videoView) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(s.base + LongVideoRoutes.PLACEHOLDER_PATH, url.get(activity.videoView));
        assertEquals("山海行", activity.mVodBean.title());
        assertEquals(1, activity.urlIndex);
        assertEquals(1, s.requests("GET", "content/movie/detail").size());
        assertTrue(s.requests("POST", "content/play/resolve").get(0).body.contains("\"episodeId\":5002"));
    }
}
