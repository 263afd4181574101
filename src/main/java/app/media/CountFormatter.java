/*
 * Formats the counts shown on comment, like and favourite labels: below ten thousand the plain
 * number, from there on in 万 (10^4) and from 10^8 on in 亿, with one decimal that is dropped when
 * it is zero ("9999", "1万", "1.2万", "3.5亿"). Negative counts show as "0".
 */
package app.media;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class CountFormatter {
    private CountFormatter() {
    }

    public static String format(long count) {
        if (count <= 0) return "0";
        if (count < 10_000L) return String.valueOf(count);
        if (count < 100_000_000L) return scaled(count, 10_000L) + "万";
        return scaled(count, 100_000_000L) + "亿";
    }

    /** count / unit rounded down to one decimal, without a trailing ".0". */
    private static String scaled(long count, long unit) {
        BigDecimal v = BigDecimal.valueOf(count).divide(BigDecimal.valueOf(unit), 1, RoundingMode.DOWN);
        return v.stripTrailingZeros().toPlainString();
    }
}
