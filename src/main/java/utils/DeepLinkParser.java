/*
 * Reads the app's deep links (a VIEW intent with a data URI, e.g. calsavel://play?vod_id=42&sid=1&nid=3,
 * or a shared web link such as https://host/play/42 or https://host/topic/7). parseParams takes
 * the URI's query parameters; parseFallbackParams reads the path instead (".../play/<id>",
 * ".../vod/<id>", ".../topic/<id>"). The getters read the ids out of either map; a missing or
 * malformed number is 0.
 */
package utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeepLinkParser {
    private DeepLinkParser() {
    }

    public static boolean isDeepLink(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    public static Map<String, String> parseParams(Intent intent) {
        Map<String, String> params = new LinkedHashMap<>();
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.isOpaque()) return params;
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            if (!TextUtils.isEmpty(value)) params.put(name, value.trim());
        }
        return params;
    }

    public static Map<String, String> parseFallbackParams(Intent intent) {
        Map<String, String> params = new LinkedHashMap<>();
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.isOpaque()) return params;
        // For a custom scheme the first part ("play" in calsavel://play/42) is the host.
        List<String> segments = new ArrayList<>();
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null) {
            segments.add(uri.getHost());
        }
        segments.addAll(uri.getPathSegments());
        for (int i = 0; i + 1 < segments.size(); i++) {
            String kind = segments.get(i);
            String id = segments.get(i + 1);
            if ("topic".equals(kind)) {
                params.put("topic_id", id);
            } else if ("play".equals(kind) || "vod".equals(kind)) {
                params.put("vod_id", id);
            }
        }
        return params;
    }

    public static String getTopicId(Map<String, String> params) {
        return params == null ? null : params.get("topic_id");
    }

    public static int getVodId(Map<String, String> params) {
        return intParam(params, "vod_id");
    }

    public static int getSid(Map<String, String> params) {
        return intParam(params, "sid");
    }

    public static int getNid(Map<String, String> params) {
        return intParam(params, "nid");
    }

    private static int intParam(Map<String, String> params, String name) {
        String value = params == null ? null : params.get(name);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
