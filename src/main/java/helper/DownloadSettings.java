/*
 * The user's download setting (preference "download_enabled", on unless turned off): the bottom
 * bar shows its download tab only while downloads are enabled.
 */
package helper;

import android.content.Context;

import cn.calsavel.vod.App;

public final class DownloadSettings {
    public static final String PREFS = "download_settings";
    public static final String KEY_ENABLED = "download_enabled";

    private DownloadSettings() {
    }

    public static boolean isDownloadEnabled() {
        return App.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
    }
}
