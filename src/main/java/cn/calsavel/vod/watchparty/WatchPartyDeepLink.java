/*
 * Watch-party room links in text (what MainActivity reads from the clipboard): a web or app link
 * whose path, or an app link's host, has a "watch-party" part followed by the room code, e.g.
 * https://share.example/watch-party/AB12CD or calsavel://watch-party/AB12CD. extractUri finds the
 * first such link in the text, roomCodeOf reads the code out of it and parseText does both. The
 * clipboard text last used to open a room is remembered (SPUtils), so one copied link opens its
 * room once; a room code the user copied himself in the lobby counts as self-shared for ten
 * minutes, so his own code doesn't send him into the room.
 */
package cn.calsavel.vod.watchparty;

import android.net.Uri;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WatchPartyDeepLink {
    private static final Pattern LINK = Pattern.compile("(?i)(?:https?|calsavel)://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");
    private static final Pattern ROOM_CODE = Pattern.compile("[A-Za-z0-9]{4,16}");
    private static final long SELF_SHARE_WINDOW_MS = 10 * 60_000L;
    private static final String SP_NAME = "watch_party_link";
    private static final String KEY_CONSUMED_TEXT = "consumed_text";
    private static final String KEY_SHARED_CODE = "self_shared_code";
    private static final String KEY_SHARED_AT = "self_shared_at";

    private WatchPartyDeepLink() {
    }

    public static Uri extractUri(String text) {
        if (text == null) return null;
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            Uri uri = Uri.parse(m.group());
            if (roomCodeOf(uri) != null) return uri;
        }
        return null;
    }

    /** The room code of a room link, or null when the URI is none. */
    public static String roomCodeOf(Uri uri) {
        if (uri == null || uri.isOpaque()) return null;
        List<String> parts = new ArrayList<>();
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null) {
            parts.add(uri.getHost());
        }
        parts.addAll(uri.getPathSegments());
        int i = parts.indexOf("watch-party");
        String code = i >= 0 && i + 1 < parts.size() ? parts.get(i + 1) : null;
        return code != null && ROOM_CODE.matcher(code).matches() ? code : null;
    }

    public static WatchPartyJoinLink parseText(String text) {
        String code = roomCodeOf(extractUri(text));
        return code == null ? null : new WatchPartyJoinLink(code);
    }

    public static boolean isAlreadyConsumed(String text) {
        return !TextUtils.isEmpty(text) && text.equals(SPUtils.getInstance(SP_NAME).getString(KEY_CONSUMED_TEXT, null));
    }

    public static void markConsumedClipboardText(String text) {
        SPUtils.getInstance(SP_NAME).put(KEY_CONSUMED_TEXT, text);
    }

    public static void markSelfSharedRoom(String roomCode) {
        SPUtils.getInstance(SP_NAME).put(KEY_SHARED_CODE, roomCode);
        SPUtils.getInstance(SP_NAME).put(KEY_SHARED_AT, System.currentTimeMillis());
    }

    public static boolean isRecentSelfSharedRoom(String roomCode) {
        SPUtils sp = SPUtils.getInstance(SP_NAME);
        return !TextUtils.isEmpty(roomCode) && roomCode.equals(sp.getString(KEY_SHARED_CODE, null))
                && System.currentTimeMillis() - sp.getLong(KEY_SHARED_AT, 0L) < SELF_SHARE_WINDOW_MS;
    }
}
