/*
 * The app's accent colour: the colorAccent of the context's theme, or 0 when the theme sets none,
 * in which case callers fall back to theme.ThemeFallback (or a colour of their own).
 */
package app.auth;

import android.content.Context;
import android.util.TypedValue;

import cn.calsavel.vod.R;

public final class ThemeColorHelper {
    private ThemeColorHelper() {
    }

    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (context == null || !context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
                || value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
            return 0;
        }
        return value.data;
    }
}
