/*
 * Sharing a short drama against the stand-in: the invite config's link, filled with the id, ends
 * up in the share text of the chooser.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.calsavel.vod.TestSupport;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShortDramaShareTest {
    @Test
    public void sharesTextWithLink() {
        StubServer s = StubServer.start();
        s.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShortDramaShare.shareDrama(activity, "霸道总裁", 42);
        Intent[] started = new Intent[1];
        TestSupport.await("chooser", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("我正在看精彩短剧《霸道总裁》，快来一起看吧！\nhttps://share.vod.invalid/s/drama/42",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
