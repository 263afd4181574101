/*
 * What a play address looks like: an HLS playlist (.m3u8), a direct media file (.mp4, .flv...),
 * or a resolved playable address (either of those, or any http(s) address that is not a web page
 * needing a parse). reconcilePlayType makes a play type agree with the address it goes with.
 */
package cn.calsavel.av.play;

import java.util.Locale;

public final class PlayableUrlUtils {
    private static final String[] MEDIA_EXTENSIONS = {".mp4", ".m4v", ".mkv", ".flv", ".mov", ".avi", ".webm", ".ts", ".mp3"};
    private static final String[] PAGE_EXTENSIONS = {".html", ".htm", ".shtml", ".php", ".asp", ".aspx", ".jsp"};

    private PlayableUrlUtils() {
    }

    /** The lower-cased address without its query and fragment. */
    private static String path(String url) {
        String s = url.trim().toLowerCase(Locale.ROOT);
        int cut = s.indexOf('?');
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('#');
        return cut >= 0 ? s.substring(0, cut) : s;
    }

    public static boolean isHlsUrl(String url) {
        return url != null && path(url).endsWith(".m3u8");
    }

    public static boolean isDirectMediaUrl(String url) {
        if (url == null) return false;
        String p = path(url);
        for (String ext : MEDIA_EXTENSIONS) {
            if (p.endsWith(ext)) return true;
        }
        return false;
    }

    public static boolean isResolvedPlayableUrl(String url) {
        if (url == null) return false;
        if (isHlsUrl(url) || isDirectMediaUrl(url)) return true;
        String p = path(url);
        if (!p.startsWith("http://") && !p.startsWith("https://")) return false;
        for (String ext : PAGE_EXTENSIONS) {
            if (p.endsWith(ext)) return false;
        }
        return true;
    }

    /** "m3u8" for an HLS address, "mp4" for an .mp4 file, else the given type ("auto" if none). */
    public static String reconcilePlayType(String playType, String url) {
        if (isHlsUrl(url)) return "m3u8";
        if (url != null && path(url).endsWith(".mp4")) return "mp4";
        return playType == null || playType.isEmpty() ? "auto" : playType;
    }
}
