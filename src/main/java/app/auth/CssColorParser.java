/*
 * Converts CSS color text into an Android ARGB int, returning the caller's fallback on anything it
 * cannot read. A "#"-prefixed 9-char string is read as #RRGGBBAA, with the alpha byte moved to the
 * front; other names and hex forms go to Color.parseColor. rgb()/rgba() text is split on
 * commas, and each channel is clamped to 0–255.
 */
package app.auth;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/** CSS color string → ARGB int for Android renderer. */
public final class CssColorParser {

    @ColorInt
    public static int parseCssColor(@Nullable String css, @ColorInt int fallback) {
        if (css == null) return fallback;
        String raw = css.trim();
        if (raw.isEmpty()) return fallback;
        if ("transparent".equalsIgnoreCase(raw)) return Color.TRANSPARENT;
        // 按 #RRGGBBAA 解析（Color.parseColor 会把 9 位当作 #AARRGGBB）
        if (raw.startsWith("#") && raw.length() == 9) {
            Integer argb = parseHexAlpha8(raw);
            if (argb != null) return argb;
        }
        try {
            return Color.parseColor(raw);
        } catch (IllegalArgumentException ignored) {
        }
        String lower = raw.toLowerCase();
        try {
            if (lower.startsWith("rgba(") && raw.endsWith(")")) {
                return parseRgbFunction(raw.substring(raw.indexOf('(') + 1, raw.length() - 1), true, fallback);
            }
            if (lower.startsWith("rgb(") && raw.endsWith(")")) {
                return parseRgbFunction(raw.substring(raw.indexOf('(') + 1, raw.length() - 1), false, fallback);
            }
        } catch (RuntimeException ignored) {
            return fallback;
        }
        return fallback;
    }

    public static int parseRgbFunction(String inner, boolean withAlpha, int fallback) {
        String[] parts = inner.split(",");
        // Parts past the fourth are ignored. The alpha of rgb() stays 255 even if a fourth part is
        // present.
        if (parts.length < 3) return fallback;
        int r = parseRgbComponent(parts[0].trim());
        int g = parseRgbComponent(parts[1].trim());
        int b = parseRgbComponent(parts[2].trim());
        int a = 255;
        if (withAlpha && parts.length >= 4) {
            a = parseAlphaValue(parts[3].trim());
        }
        return Color.argb(a, r, g, b);
    }

    public static int parseRgbComponent(String part) {
        if (part.endsWith("%")) {
            float p = Float.parseFloat(part.substring(0, part.length() - 1).trim());
            // A percentage maps 0–100 onto 0–255. For example, "50%" gives round(127.5) = 128.
            return clampByte(Math.round(p * 255f / 100f));
        }
        return clampByte(Math.round(Float.parseFloat(part)));
    }

    public static int parseAlphaValue(String part) {
        if (part.endsWith("%")) {
            float p = Float.parseFloat(part.substring(0, part.length() - 1).trim());
            return clampByte(Math.round(p * 255f / 100f));
        }
        float a = Float.parseFloat(part);
        // Values up to 1 are read as a fraction and larger ones as a byte. So "0.5" gives 128, "1"
        // gives 255 and "2" gives 2.
        if (a <= 1f) return clampByte(Math.round(a * 255f));
        return clampByte(Math.round(a));
    }

    public static int clampByte(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }

    /** {@code #RRGGBBAA}（alpha 在末位）转 Android {@code #AARRGGBB} 再 parseColor。 */
    @Nullable
    public static Integer parseHexAlpha8(String raw) {
        if (raw.length() == 9 && raw.charAt(0) == '#') {
            try {
                long rgb = Long.parseLong(raw.substring(1, 7), 16);
                long a = Long.parseLong(raw.substring(7, 9), 16);
                // For example, "#FF000080" splits into rgb FF0000 and alpha 80 and is reformatted
                // as "#80FF0000" before parsing. Bad hex throws NumberFormatException, which this
                // catch turns into null.
                String argb = String.format("#%02X%06X", (int) a, (int) rgb);
                return Color.parseColor(argb);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }
}
