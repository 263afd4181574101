/*
 * Token refresh against the stand-in: an old token is refreshed once however many requests ask
 * at the same time; a refresh token the server refuses (40102) ends the login.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calsavel.vod.App;
import cn.calsavel.vod.TestSupport;
import cn.calsavel.vod.bean.LoginData;
import stubserver.StubServer;

/**
 * Robolectric supplies the App context and the SharedPreferences that PlaybackConfig and
 * UserSessionManager read.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {
    /** Makes the saved tokens look issued long ago. */
    private static void ageTokens() {
        // Writes straight to the "playback_config" preferences. Setting the issue time to 1 makes
        // the saved tokens look far too old, and commit() finishes the write before
        // ensureValidSession reads it.
        App.getAppContext().getSharedPreferences("playback_config", Context.MODE_PRIVATE)
                .edit().putLong("token_issued_at", 1L).commit();
    }

    @Test
    public void oldTokenIsRefreshedOnceForConcurrentCallers() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        LoginData login = TestSupport.loginDemo();
        ageTokens();
        int[] results = new int[2];
        // The second caller races the main thread's call; a shared array slot collects its result
        // for the assertions after join().
        Thread other = new Thread(() -> results[1] = UserSessionManager.ensureValidSession(App.getAppContext()));
        other.start();
        results[0] = UserSessionManager.ensureValidSession(App.getAppContext());
        other.join();

        assertEquals(UserSessionManager.RESULT_OK, results[0]);
        assertEquals(UserSessionManager.RESULT_OK, results[1]);
        // A single refresh POST for two callers shows they shared one refresh rather than each
        // sending its own.
        assertEquals(1, s.requests("POST", "auth/refresh-token").size());
        // A changed access token shows the refresh response was stored.
        assertNotEquals(login.accessToken, PlaybackConfig.getAccessToken());
    }

    @Test
    public void refusedRefreshTokenLogsOut() {
        StubServer s = StubServer.start();
        s.reset();
        TestSupport.loginDemo();
        // Keeps the current access token but swaps in a refresh token the server rejects.
        PlaybackConfig.saveTokens(PlaybackConfig.getAccessToken(), "rt-unknown");
        ageTokens();

        // The rejected refresh returns RESULT_RELOGIN, clears both login state and the refresh
        // token, and leaves the server's message to be taken exactly once.
        assertEquals(UserSessionManager.RESULT_RELOGIN, UserSessionManager.ensureValidSession(App.getAppContext()));
        assertFalse(PlaybackConfig.isLoggedIn());
        assertEquals("", PlaybackConfig.getRefreshToken());
        assertEquals("无效的刷新令牌", UserSessionManager.consumeLogoutMessage());
    }
}
