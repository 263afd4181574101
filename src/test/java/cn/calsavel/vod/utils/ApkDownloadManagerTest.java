/* The update APK: ApkDownloadManager fetches it from the backend stand-in and hands it to the installer. */
package cn.calsavel.vod.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.PlatformRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadManagerTest {
    @Test
    public void downloadsTheApkAndAsksToInstallIt() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        Application app = RuntimeEnvironment.getApplication();
        List<String> done = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        ApkDownloadManager manager = ApkDownloadManager.Companion.create(app);
        manager.setProgressListener(progress::add);
        manager.setDownloadListener(new ApkDownloadManager.DownloadListener() {
            @Override
            public void onDownloadSuccess(String filePath) {
                done.add(filePath);
            }

            @Override
            public void onDownloadFailed(String error) {
                done.add("failed: " + error);
            }
        });
        manager.startDownload(s.base + "/files/app-update.apk", "update.apk");
        for (int i = 0; i < 200 && done.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(PlatformRoutes.APK.length, new File(done.get(0)).length());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        manager.installApk(done.get(0));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.getAction());
    }
}
