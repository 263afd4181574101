/*
 * Shared test steps: await() runs the main looper until a condition holds (the app's answers come
 * back on it), runUntil() also moves the looper's clock on, in step with real time (for the player,
 * which works on its own thread, and animations), loginDemo() logs the seeded demo user in through ApiService and saves the session
 * as LoginActivity does, closeRewardedAd() sits out a rewarded ad and taps its 关闭, and
 * reportLandscapeWhenPrepared() gives a player the 160x90 size that Robolectric's surfaceless
 * video never reports.
 */
package cn.calsavel.vod;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dueeeke.videoplayer.player.VideoView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.ads.ApiService;
import app.auth.PlaybackConfig;
import app.auth.Retrofit2Utils;
import cn.calsavel.vod.bean.BaseResult;
import cn.calsavel.vod.bean.LoginData;

public final class TestSupport {
    private TestSupport() {
    }

    public static void await(String what, BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            met = condition.getAsBoolean();
        }
        assertTrue("timed out waiting for: " + what, met);
    }

    public static void runUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for: " + what, done.getAsBoolean());
    }

    public static void closeRewardedAd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ArrayList<View> close = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(close, "关闭", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
    }

    public static void reportLandscapeWhenPrepared(VideoView videoView) {
        videoView.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int state) {
                if (state == VideoView.STATE_PREPARED) videoView.onVideoSizeChanged(160, 90);
            }
        });
    }

    public static LoginData loginDemo() {
        Map<String, Object> body = new HashMap<>();
        body.put("account", "demo");
        body.put("password", "demo123");
        BaseResult<LoginData> result = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class)
                .loginWithPasswordBody(body).blockingFirst();
        PlaybackConfig.saveLoginData(result.getData());
        return result.getData();
    }
}
