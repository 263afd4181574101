/*
 * Local skip state kept in the app's SharedPreferences "skip_local": the mode the user last chose
 * for a video ("manual" or "share"; null when never chosen) and the id of the submission awaiting
 * review per video, episode number and source (0 when none).
 */
package cn.calsavel.av.play;

import android.content.Context;
import android.content.SharedPreferences;

public final class SkipLocal {
    private SkipLocal() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("skip_local", Context.MODE_PRIVATE);
    }

    private static String pendingKey(int vodId, int episodeNo, String source) {
        return "pending_" + vodId + "_" + episodeNo + "_" + source;
    }

    public static String getMode(Context ctx, int vodId) {
        return prefs(ctx).getString("mode_" + vodId, null);
    }

    public static void saveMode(Context ctx, int vodId, boolean isManual) {
        prefs(ctx).edit().putString("mode_" + vodId, isManual ? "manual" : "share").apply();
    }

    public static int getPendingId(Context ctx, int vodId, int episodeNo, String source) {
        return prefs(ctx).getInt(pendingKey(vodId, episodeNo, source), 0);
    }

    public static void savePendingId(Context ctx, int vodId, int episodeNo, String source, int id) {
        prefs(ctx).edit().putInt(pendingKey(vodId, episodeNo, source), id).apply();
    }

    public static void clearPendingId(Context ctx, int vodId, int episodeNo, String source) {
        prefs(ctx).edit().remove(pendingKey(vodId, episodeNo, source)).apply();
    }
}
