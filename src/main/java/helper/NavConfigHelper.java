/*
 * Rules of the bottom bar's config. shouldInsertShortDrama: the short-drama tab is added when the
 * "nav" items don't name it and the "short_drama" config is on (its "enabled", default on).
 * resolveDefaultKey: the configured default tab when it is shown, else the first shown tab, else
 * "home".
 */
package helper;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.List;

public final class NavConfigHelper {
    private NavConfigHelper() {
    }

    public static boolean shouldInsertShortDrama(boolean hasShortDrama) {
        if (hasShortDrama) return false;
        String json = AppConfigStore.getConfigValue("short_drama");
        if (TextUtils.isEmpty(json)) return false;
        try {
            return new JSONObject(json).optBoolean("enabled", true);
        } catch (Exception e) {
            return false;
        }
    }

    public static String resolveDefaultKey(String defaultKey, List<String> visibleKeys) {
        if (!TextUtils.isEmpty(defaultKey) && visibleKeys.contains(defaultKey)) return defaultKey;
        return visibleKeys.isEmpty() ? "home" : visibleKeys.get(0);
    }
}
