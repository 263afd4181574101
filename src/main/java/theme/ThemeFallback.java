/*
 * The colour used where no theme accent colour is to be had (ThemeColorHelper gave 0): the
 * app's fixed colour resource theme_fallback_color.
 */
package theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

import cn.calsavel.vod.R;

public final class ThemeFallback {
    private ThemeFallback() {
    }

    public static int getFallbackColor(Context context) {
        return ContextCompat.getColor(context, R.color.theme_fallback_color);
    }
}
