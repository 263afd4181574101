/*
 * The login screen against the stand-in: an empty password is refused with a message and nothing
 * is sent; account and password log in, and the session is saved.
 */
package cn.calsavel.vod.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.auth.PlaybackConfig;
import cn.calsavel.vod.R;
import cn.calsavel.vod.TestSupport;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void logsInWithAccountAndPassword() {
        StubServer s = StubServer.start();
        s.reset();
        // setup() creates, starts and resumes the screen so its fields can be filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_account)).setText("demo");
        activity.findViewById(R.id.btn_login).performClick();
        // With only the account filled, the refusal is checked without waiting, so it happens
        // synchronously in the click.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // No password-login POST may be recorded for the refused attempt.
        assertTrue(s.requests("POST", "password-login").isEmpty());

        ((EditText) activity.findViewById(R.id.et_password)).setText("demo123");
        activity.findViewById(R.id.btn_login).performClick();
        // Login completes asynchronously, and the activity finishing marks success.
        TestSupport.await("login", activity::isFinishing);
        assertTrue(PlaybackConfig.isLoggedIn());
        // Only the prefix of the saved token is checked, not its exact value.
        assertTrue(PlaybackConfig.getAccessToken().startsWith("at-"));
        assertEquals("演示用户", PlaybackConfig.getUserInfo().getNickname());
    }
}
