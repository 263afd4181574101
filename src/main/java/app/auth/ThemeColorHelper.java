/*
 * The app's accent colour: the colorAccent of the manifest's application theme (not of a
 * dialog's own theme), or 0 when there is none, in which case callers fall back to
 * theme.ThemeFallback (or a colour of their own).
 */
package app.auth;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import cn.calsavel.vod.R;

public final class ThemeColorHelper {
    private ThemeColorHelper() {
    }

    public static int getThemeColor(Context context) {
        if (context == null || context.getApplicationInfo().theme == 0) return 0;
        Resources.Theme appTheme = context.getResources().newTheme();
        appTheme.applyStyle(context.getApplicationInfo().theme, true);
        TypedValue value = new TypedValue();
        if (!appTheme.resolveAttribute(R.attr.colorAccent, value, true)
                || value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
            return 0;
        }
        return value.data;
    }
}
