/* App's start: the platform config and the version check reach the config store the screens read. */
package cn.calsavel.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calsavel.vod.bean.AppUpdateBean;
import helper.AppConfigStore;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartConfigTest {
    /** Idles the main looper until App's two start requests have been answered. */
    static void awaitStartConfig() throws InterruptedException {
        for (int i = 0; i < 3000 && (App.startBean == null || AppConfigStore.getConfigValue("nav") == null
                || AppConfigStore.getAppUpdate() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The stand-in is up before App starts, so its start requests reach it. */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void startConfigReachesTheStore() throws Exception {
        StubServer s = StubServer.start();
        awaitStartConfig();
        JSONObject nav = new JSONObject(AppConfigStore.getConfigValue("nav"));
        assertEquals("textImage", nav.getString("bottomNavStyle"));
        assertTrue(AppConfigStore.getConfigValue("short_drama").contains("recommend"));
        assertEquals(4, App.startBean.getHotSearchWords().size());
        AppUpdateBean update = AppConfigStore.getAppUpdate();
        assertTrue(update.hasNewVersion());
        assertEquals(s.base + "/files/app-update.apk", update.getDownloadUrl());
    }
}
