/*
 * Installs a downloaded APK: canInstall says whether the app may install packages (Android 8+
 * asks the user once per app); requestInstall opens the system's "install unknown apps" setting
 * for this app when it may not yet, and the package installer for the file (through the app's
 * FileProvider, authority "<package>.fileprovider") when it may.
 */
package app.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object InstallPermissionHelper {
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun requestInstall(context: Context, file: File) {
        val intent = if (!canInstall(context)) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
        } else {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
