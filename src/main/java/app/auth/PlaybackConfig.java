/*
 * The login store, in SharedPreferences ("playback_config"): the logged-in flag, the access and
 * refresh tokens with the time they were issued, the login cookies and the device_token, and the
 * user's info (kept in memory once read, so the unlock dialog's lowered coin balance stands).
 * Retrofit2Utils reads it for headers and cookies, UserSessionManager to refresh tokens,
 * LoginActivity saves a login into it. Switches read from it: progress reporting (on while
 * logged in) and VIP (isVip, also asked as isEnabled).
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.calsavel.vod.App;
import cn.calsavel.vod.bean.LoginData;
import cn.calsavel.vod.bean.UserInfoBean;
import okhttp3.Cookie;

public final class PlaybackConfig {
    private static final String PREFS = "playback_config";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_ACCESS = "access_token";
    private static final String KEY_REFRESH = "refresh_token";
    private static final String KEY_ISSUED_AT = "token_issued_at";
    private static final String KEY_COOKIES = "cookies";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_USER = "user_info";
    private static final Gson GSON = new Gson();
    private static UserInfoBean userInfo;
    private static String userInfoJson;

    private PlaybackConfig() {
    }

    private static SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn() {
        return prefs().getBoolean(KEY_LOGGED_IN, false);
    }

    public static boolean hasLocalLogin() {
        return isLoggedIn();
    }

    public static String getAccessToken() {
        return prefs().getString(KEY_ACCESS, "");
    }

    public static String getToken() {
        return getAccessToken();
    }

    public static String getRefreshToken() {
        return prefs().getString(KEY_REFRESH, "");
    }

    /** When the current tokens were saved (ms), 0 when never. */
    public static long getRefreshTokenGeneratedAt() {
        return prefs().getLong(KEY_ISSUED_AT, 0L);
    }

    /** Any token left, whatever the login flag says. */
    public static boolean hasSessionState() {
        return !getAccessToken().isEmpty() || !getRefreshToken().isEmpty();
    }

    /** An access token younger than the refresh interval. */
    public static boolean hasValidToken() {
        long issuedAt = getRefreshTokenGeneratedAt();
        return !getAccessToken().isEmpty() && issuedAt > 0
                && System.currentTimeMillis() - issuedAt < UserSessionManager.TOKEN_REFRESH_INTERVAL_MS;
    }

    /** Logged in, but the access token is missing or due for renewal. */
    public static boolean shouldRefreshToken() {
        return isLoggedIn() && !hasValidToken();
    }

    public static synchronized void saveTokens(String accessToken, String refreshToken) {
        prefs().edit()
                .putString(KEY_ACCESS, accessToken)
                .putString(KEY_REFRESH, refreshToken)
                .putLong(KEY_ISSUED_AT, System.currentTimeMillis())
                .apply();
    }

    /** Saves a login: the tokens it carries (those not empty), the user, and the logged-in flag. */
    public static synchronized void saveLoginData(LoginData data) {
        if (data == null) return;
        String access = TextUtils.isEmpty(data.accessToken) ? getAccessToken() : data.accessToken;
        String refresh = TextUtils.isEmpty(data.refreshToken) ? getRefreshToken() : data.refreshToken;
        if (!TextUtils.isEmpty(data.accessToken) || !TextUtils.isEmpty(data.refreshToken)) {
            saveTokens(access, refresh);
        }
        SharedPreferences.Editor editor = prefs().edit().putBoolean(KEY_LOGGED_IN, true);
        if (data.userInfo != null) editor.putString(KEY_USER, GSON.toJson(data.userInfo));
        editor.apply();
    }

    /** The stored user, the same object while the stored JSON stays the same, or null. */
    public static synchronized UserInfoBean getUserInfo() {
        String json = prefs().getString(KEY_USER, null);
        if (json == null) return null;
        if (userInfo == null || !json.equals(userInfoJson)) {
            userInfo = GSON.fromJson(json, UserInfoBean.class);
            userInfoJson = json;
        }
        return userInfo;
    }

    /** Reads the stored login again (the user info is reloaded on next use). */
    public static synchronized void refresh(Context context) {
        userInfo = null;
    }

    public static boolean isVip() {
        UserInfoBean user = getUserInfo();
        return user != null && user.isVip();
    }

    public static boolean isEnabled() {
        return isVip();
    }

    public static boolean isProgressReportEnabled() {
        return isLoggedIn();
    }

    public static synchronized void saveCookies(List<Cookie> cookies) {
        List<Map<String, String>> stored = new ArrayList<>();
        for (Cookie c : cookies) {
            Map<String, String> m = new HashMap<>();
            m.put("name", c.name());
            m.put("value", c.value());
            m.put("domain", c.domain());
            m.put("path", c.path());
            stored.add(m);
        }
        prefs().edit().putString(KEY_COOKIES, GSON.toJson(stored)).apply();
    }

    public static List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<>();
        String json = prefs().getString(KEY_COOKIES, null);
        if (json == null) return cookies;
        List<Map<String, String>> stored = GSON.fromJson(json, new TypeToken<List<Map<String, String>>>() {
        }.getType());
        for (Map<String, String> c : stored) {
            cookies.add(new Cookie.Builder().name(c.get("name")).value(c.get("value"))
                    .domain(c.get("domain")).path(c.get("path")).build());
        }
        return cookies;
    }

    public static void saveDeviceToken(String deviceToken) {
        prefs().edit().putString(KEY_DEVICE_TOKEN, deviceToken).apply();
    }

    public static String getDeviceToken() {
        return prefs().getString(KEY_DEVICE_TOKEN, "");
    }

    /** Logs out locally: tokens, cookies, user and flag go; the device_token stays with the device. */
    public static synchronized void clearLoginState() {
        userInfo = null;
        prefs().edit()
                .remove(KEY_LOGGED_IN).remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_ISSUED_AT)
                .remove(KEY_COOKIES).remove(KEY_USER)
                .apply();
    }
}
