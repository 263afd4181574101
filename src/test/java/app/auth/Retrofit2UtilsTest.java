/*
 * The shared HTTP stack against the stand-in: the login's cookies (device_token among them) and
 * tokens go out on later requests (bearer and x-uc-token on auth paths, the device token header),
 * the cookies only to their own host, and invite paths carry the android id.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

import app.ads.ApiService;
import cn.calsavel.vod.App;
import cn.calsavel.vod.TestSupport;
import cn.calsavel.vod.bean.LoginData;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Retrofit2UtilsTest {
    private static Map<String, String> headers(StubServer.Logged request) {
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        h.putAll(request.headers);
        return h;
    }

    @Test
    public void loginSessionRidesOnLaterRequests() throws Exception {
        StubServer s = StubServer.start();
        s.reset();
        Settings.Secure.putString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        LoginData login = TestSupport.loginDemo();
        assertEquals("dt-1001", PlaybackConfig.getDeviceToken());

        ApiService api = Retrofit2Utils.INSTANCE.createJsonService(ApiService.class);
        assertEquals("演示用户", api.verifyToken().blockingFirst().getData().getNickname());
        Map<String, String> verify = headers(s.requests("GET", "token/verify").get(0));
        assertEquals("Bearer " + login.accessToken, verify.get("Authorization"));
        assertEquals(login.accessToken, verify.get("x-uc-token"));
        assertEquals("dt-1001", verify.get("x-device-token"));
        assertTrue(verify.get("Cookie").contains("device_token=dt-1001"));
        // The cookies stay with their own host: the same client asking another host name sends none.
        OkHttpClient client = (OkHttpClient) Retrofit2Utils.INSTANCE.jsonRetrofit.callFactory();
        client.newCall(new Request.Builder().url(s.base.replace("127.0.0.1", "localhost") + "/media/other").build()).execute().close();
        assertNull(headers(s.requests("GET", "/media/other").get(0)).get("Cookie"));

        api.getInviteSystemConfig().blockingFirst();
        StubServer.Logged invite = s.requests("GET", "invite/system-config").get(0);
        assertEquals("a1b2c3", headers(invite).get("x-android-id"));
        assertEquals("a1b2c3", invite.query.get("android_id"));
    }
}
