/*
 * Per-video skip settings (no Context: SPUtils file "skip_config"): the skip switch, the mode
 * (manual or shared rule), the intro/outro seconds of the video, and the manual seconds saved per
 * episode (episode numbers are 1-based). MoreSettingsDialog writes them; the player reads them.
 */
package cn.calsavel.av.play;

import com.blankj.utilcode.util.SPUtils;

public final class SkipConfig {
    private SkipConfig() {
    }

    private static SPUtils sp() {
        return SPUtils.getInstance("skip_config");
    }

    public static boolean isEnabled(int vodId) {
        return sp().getBoolean("enabled_" + vodId, false);
    }

    public static void setEnabled(int vodId, boolean enabled) {
        sp().put("enabled_" + vodId, enabled);
    }

    public static boolean isManualMode(int vodId) {
        return "manual".equals(sp().getString("mode_" + vodId, "share"));
    }

    public static void setModeManual(int vodId) {
        sp().put("mode_" + vodId, "manual");
    }

    public static void setModeShare(int vodId) {
        sp().put("mode_" + vodId, "share");
    }

    public static int getHeadSeconds(int vodId) {
        return sp().getInt("head_" + vodId, 0);
    }

    public static int getTailSeconds(int vodId) {
        return sp().getInt("tail_" + vodId, 0);
    }

    public static void setHeadSeconds(int vodId, int seconds) {
        sp().put("head_" + vodId, seconds);
    }

    public static void setTailSeconds(int vodId, int seconds) {
        sp().put("tail_" + vodId, seconds);
    }

    /** Saves the episode's manual seconds, which also become the video's seconds. */
    public static void saveManualConfig(int vodId, int episodeNo, int headSec, int tailSec) {
        sp().put("head_" + vodId + "_" + episodeNo, headSec);
        sp().put("tail_" + vodId + "_" + episodeNo, tailSec);
        setHeadSeconds(vodId, headSec);
        setTailSeconds(vodId, tailSec);
    }
}
