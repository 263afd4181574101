/*
 * The app's language: getAppLocale is the locale the app's texts follow, the first locale of the
 * context's configuration (the per-language titles of the bottom bar are picked by it).
 */
package utils

import android.content.Context
import java.util.Locale

class LocaleHelper {
    companion object {
        fun getAppLocale(context: Context): Locale {
            val locales = context.resources.configuration.locales
            return if (locales.isEmpty) Locale.getDefault() else locales[0]
        }
    }
}
