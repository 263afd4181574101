/*
 * Where the backend is: the API root is a setting, the system property vod.api.base when set
 * (the backend stand-in sets it to its own address), else the string resource api_base_url.
 * getBaseUrl is the Retrofit base (ends in "/"), buildUrl makes a path under it absolute,
 * getAppToken is the app-token header's value (none is configured: empty).
 */
package app.endpoints;

import cn.calsavel.vod.App;
import cn.calsavel.vod.R;

public final class ApiConfig {
    private ApiConfig() {
    }

    public static String getBaseUrl() {
        String url = System.getProperty("vod.api.base");
        if (url == null || url.isEmpty()) url = App.getAppContext().getString(R.string.api_base_url);
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getApiBaseUrl() {
        return getBaseUrl();
    }

    public static String buildUrl(String path) {
        String p = path == null ? "" : path;
        return getBaseUrl() + (p.startsWith("/") ? p.substring(1) : p);
    }

    public static String getAppToken() {
        return "";
    }
}
