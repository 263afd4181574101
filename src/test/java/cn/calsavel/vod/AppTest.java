/* The build's smoke test: the manifest's App starts under Robolectric with the app's resources. */
package cn.calsavel.vod;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartsWithResources() {
        StubServer.start();
        assertEquals("影视", App.getAppContext().getString(R.string.app_name));
    }
}
