/*
 * Finds where a separator-free, lowercase keyword appears in display text that may contain spaces,
 * dashes, slashes, dots and their full-width forms. isSeparator defines that character set,
 * stripSeparators uses it to normalise keywords, and findMatchRange skips those characters while
 * comparing code points in lowercase.
 */
package app.auth;

import android.text.TextUtils;

/**
 * Separator-tolerant keyword matching.
 */
public final class TextMatcher {

    /**
     * Returns the 0-based [start, endExclusive) range of the first position in
     * {@code text} where {@code keywordNormLower} (lowercase, separator-free)
     * matches, skipping separator characters of the text and comparing each
     * text code point in lowercase; {@code null} when there is no match.
     */
    public static int[] findMatchRange(String text, String keywordNormLower) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keywordNormLower)) {
            return null;
        }
        int textLen = text.length();
        int kwLen = keywordNormLower.length();
        // Tries every code-point start in turn. For example, with text "Hello-World" and keyword
        // "helloworld", start 0 matches "hello", the dash extends end to 6, and "world" brings end
        // to 11, giving [0, 11].
        for (int start = 0; start < textLen; ) {
            int ki = 0;
            boolean matched = false;
            int si = start;
            int end = start;
            while (si < textLen && ki < kwLen) {
                int cp = text.codePointAt(si);
                si += Character.charCount(cp);
                // A start position that lands on a separator is not skipped. For "-ab" with
                // keyword "ab" the result is [0, 3], so the range can begin with separators.
                // Trailing separators after the last keyword char are not included.
                if (cp <= 0xFFFF && isSeparator((char) cp)) {
                    // Separators inside a started match extend its end
                    if (matched) {
                        end = si;
                    }
                    continue;
                }
                // Lowercasing can turn one code point into several chars, so chLen chars are
                // compared at once. A pair that would run past the keyword's end fails the match.
                String chars = new String(Character.toChars(cp)).toLowerCase();
                int chLen = chars.length();
                if (ki + chLen > kwLen || !keywordNormLower.regionMatches(ki, chars, 0, chLen)) {
                    break;
                }
                ki += chLen;
                end = si;
                matched = true;
            }
            if (ki == kwLen && matched) {
                return new int[]{start, end};
            }
            // Advance by one codepoint and scan the next start position
            start += Character.charCount(text.codePointAt(start));
        }
        return null;
    }

    public static boolean isSeparator(char c) {
        switch (c) {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
            case '·':   // middle dot
            case '-':
            case '–':   // en dash
            case '—':   // em dash
            case '_':
            case '/':
            case '\\':
            case '|':
            case ':':
            case '：':
            case '.':
            case '．':
            case '／':
            case '・':
            case '•':
            case '‧':
            case '　':  // ideographic space
            case '｜':
            case '－':
                return true;
            default:
                // Only BMP chars reach here. Other whitespace such as form feed is still treated
                // as a separator.
                return Character.isWhitespace(c);
        }
    }

    /**
     * Removes separator characters from {@code raw}; returns "" for null or empty input.
     */
    public static String stripSeparators(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); ) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            // Supplementary code points are always kept, because isSeparator only sees single
            // chars.
            if (cp <= 0xFFFF && isSeparator((char) cp)) continue;
            sb.appendCodePoint(cp);
        }
        return sb.toString();
    }
}
