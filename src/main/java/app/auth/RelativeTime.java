/*
 * Turns a past Unix timestamp in seconds into a short Chinese "time ago" label. It can add a
 * source name after a middle dot when FeatureFlags.enabled is set.
 */
package app.auth;

import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.text.StringsKt;

/**
 * Relative-time formatting helpers.
 */
public final class RelativeTime {

    @NotNull
    public static final RelativeTime INSTANCE = new RelativeTime();

    /**
     * "刚刚 / N分钟前 / N小时前 / N天前 / N周前 / N个月前".
     */
    @JvmStatic
    @NotNull
    public static final String formatAgo(long seconds) {
        if (seconds <= 0) {
            return "\u521a\u521a"; // 刚刚
        }
        // Compared in whole seconds, so a timestamp in the future gives a negative difference and
        // shows as just now.
        long now = System.currentTimeMillis() / 1000;
        long diff = now - seconds;
        if (diff < 60) {
            return "\u521a\u521a"; // 刚刚
        }
        if (diff < 3600) {
            return (diff / 60) + "\u5206\u949f\u524d";
        }
        if (diff < 86400) {
            return (diff / 3600) + "\u5c0f\u65f6\u524d";
        }
        if (diff < 86400 * 7L) {
            return (diff / 86400) + "\u5929\u524d";
        }
        // Weeks cover 7 to 29 days, and months are counted as 30 days. For example, 10 days gives
        // "1周前", and 40 days gives "1个月前".
        if (diff < 86400 * 30L) {
            return (diff / (86400 * 7L)) + "\u5468\u524d";
        }
        return (diff / (86400 * 30L)) + "\u4e2a\u6708\u524d";
    }

    /**
     * Formats "relative · source".
     *
     * <p>If {@link FeatureFlags#enabled} is {@code false} only the relative time
     * is returned; a blank {@code source} is shown as "未知".</p>
     */
    @JvmStatic
    @NotNull
    public static final String formatWithSource(long seconds, @Nullable String source) {
        String base = formatAgo(seconds);
        if (!FeatureFlags.enabled) {
            return base;
        }
        // The source is trimmed with StringsKt.trim. If the resulting string is empty, the 未知 label
        // is shown instead.
        String src = source == null ? "" : StringsKt.trim(source).toString();
        return base + " \u00b7 " + (src.isEmpty() ? "\u672a\u77e5" : src);
    }

}
