/*
 * The app's config store: the values of the backend's platform config (each a JSON text under its
 * key: "nav", "short_drama", "maintenance", ...) and the last version check, kept in the
 * preferences "app_config". App writes them at start (putConfigValue, setAppUpdate); MainActivity,
 * the short-drama tab and the maintenance gate read them (getConfigValue, getAppUpdate). A missing
 * value is null.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import cn.calsavel.vod.App;
import cn.calsavel.vod.bean.AppUpdateBean;

public final class AppConfigStore {
    public static final String PREFS = "app_config";
    private static final String KEY_APP_UPDATE = "app_update";

    private AppConfigStore() {
    }

    private static SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getConfigValue(String key) {
        return prefs().getString(key, null);
    }

    public static void putConfigValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static AppUpdateBean getAppUpdate() {
        String json = getConfigValue(KEY_APP_UPDATE);
        try {
            return json == null ? null : new Gson().fromJson(json, AppUpdateBean.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void setAppUpdate(AppUpdateBean bean) {
        putConfigValue(KEY_APP_UPDATE, bean == null ? null : new Gson().toJson(bean));
    }
}
