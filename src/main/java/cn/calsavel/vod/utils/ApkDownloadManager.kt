/*
 * Downloads an update APK into an app-specific folder on a main-thread coroutine and passes the
 * file on for installation. startDownload deletes earlier .apk and .part files, creates an
 * ApkDownloader and launches one job. That job reports progress, success and failure through the
 * two optional listeners, and it sets apkPath only when a non-empty file arrives. installApk
 * checks that the file exists and asks InstallPermissionHelper to install it, sending its errors
 * to the same failure callback. cancelDownload stops the job and drops the downloader, and release
 * also clears both listeners.
 */
package cn.calsavel.vod.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import app.auth.ApkDownloader
import app.auth.InstallPermissionHelper
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ApkDownloadManager private constructor(
    private val context: Context
) {
    /**
     * SupervisorJob stops a failed download from cancelling the scope, so later startDownload
     * calls can still launch. Dispatchers.Main runs the launched block, including its success and
     * failure callbacks, on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var downloadJob: Job? = null
    private var downloader: ApkDownloader? = null

    private var downloadListener: DownloadListener? = null
    private var progressListener: ProgressListener? = null

    /**
     * Stays null until a download finishes with a non-empty file, and is set back to null at every
     * new start.
     */
    var apkPath: String? = null
        private set

    companion object {
        const val TAG = "ApkDownloadManager"
        const val UPDATES_DIR_NAME = "AppUpdates"

        /**
         * Stores the application context, so the manager never keeps the Activity or other context
         * it was given.
         */
        fun create(context: Context): ApkDownloadManager {
            val appContext = context.applicationContext
            return ApkDownloadManager(appContext)
        }
    }

    interface DownloadListener {
        fun onDownloadSuccess(filePath: String)
        fun onDownloadFailed(error: String)
    }

    fun interface ProgressListener {
        fun onProgress(progress: Int)
    }

    fun setDownloadListener(listener: DownloadListener?) {
        Log.d(TAG, "设置下载完成监听器: ${listener != null}")
        this.downloadListener = listener
    }

    fun setProgressListener(listener: ProgressListener?) {
        Log.d(TAG, "设置下载进度监听器: ${listener != null}")
        this.progressListener = listener
    }

    fun cancelDownload() {
        downloader?.cancel()
        downloadJob?.cancel()
        downloadJob = null
        downloader = null
    }

    fun release() {
        cancelDownload()
        this.downloadListener = null
        this.progressListener = null
    }

    fun getUpdatesDir(): File {
        val baseDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Tries the external Downloads files directory, then the external cache, then internal
        // filesDir, because both external calls can return null.
        val target = baseDir ?: (context.getExternalCacheDir() ?: context.filesDir)
        val updateDir = File(target, UPDATES_DIR_NAME)
        if (!updateDir.exists()) {
            updateDir.mkdirs()
        }
        return updateDir
    }

    fun installApk(filePath: String) {
        try {
            Log.d(TAG, "开始安装 APK: $filePath")
            val apkFile = File(filePath)
            Log.d(TAG, "文件检查 - 存在: ${apkFile.exists()}, 大小: ${apkFile.length()}, 可读: ${apkFile.canRead()}")

            // A missing file is reported through onDownloadFailed, so the download listener also
            // receives install errors.
            if (!apkFile.exists()) {
                Log.e(TAG, "APK 文件不存在: $filePath")
                downloadListener?.onDownloadFailed("APK文件不存在")
                return
            }

            val canInstall = InstallPermissionHelper.canInstall(context)
            Log.d(TAG, "安装权限检查: $canInstall")
            // Even without permission, requestInstall is still called, as the log says, so that
            // the permission request appears. Its failure is caught here, and the method returns
            // in both cases.
            if (!canInstall) {
                Log.e(TAG, "缺少安装未知应用权限，尝试直接安装触发权限申请")
                try {
                    InstallPermissionHelper.requestInstall(context, apkFile)
                    Log.d(TAG, "APK 安装请求已发送，等待用户授权")
                } catch (e: Exception) {
                    Log.e(TAG, "安装 APK 失败", e)
                    downloadListener?.onDownloadFailed("安装失败: ${e.message}")
                }
                return
            }

            Log.d(TAG, "调用 InstallPermissionHelper 安装 APK")
            InstallPermissionHelper.requestInstall(context, apkFile)
            Log.d(TAG, "APK 安装请求已发送")
        } catch (e: Exception) {
            Log.e(TAG, "安装 APK 失败", e)
            downloadListener?.onDownloadFailed("安装失败: ${e.message}")
        }
    }

    fun startDownload(downloadUrl: String, fileName: String = "update.apk") {
        // Only an active job blocks a new start. A finished job, a cancelled job, or null after
        // cancelDownload all let the download go ahead.
        if (downloadJob?.isActive == true) {
            Log.w(TAG, "已有下载任务进行中，忽略重复启动")
            return
        }
        try {
            val updatesDir = getUpdatesDir()
            // 清理旧的下载文件
            runCatching {
                // Deletes every .apk and .part file here, including a previously finished APK.
                // runCatching swallows any error, so cleanup never stops the download.
                updatesDir.listFiles()?.forEach { f ->
                    if (f.name.endsWith(".part") || f.name.endsWith(".apk")) {
                        f.delete()
                    }
                }
            }
            // 清理公共下载目录下的 AppUpdates 目录
            runCatching {
                // Also removes an AppUpdates folder under the public Downloads directory, ignoring
                // any exception.
                val legacyDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    UPDATES_DIR_NAME
                )
                if (legacyDir.exists()) {
                    legacyDir.deleteRecursively()
                }
            }

            val outFile = File(updatesDir, fileName)
            val apkDownloader = ApkDownloader()
            downloader = apkDownloader
            apkPath = null

            Log.d(TAG, "开始加速下载 APK: $downloadUrl -> ${outFile.absolutePath}")
            downloadJob = scope.launch {
                try {
                    // download suspends until it finishes. Each progress report reaches whichever
                    // progress listener is set at that moment.
                    val result = apkDownloader.download(downloadUrl, outFile) { p: ApkDownloader.Progress ->
                        progressListener?.onProgress(p.percent)
                    }
                    // check throws IllegalStateException when the result is missing or
                    // zero-length, and the catch below reports that as a failure.
                    check(result.exists() && result.length() > 0) { "下载文件无效" }
                    apkPath = result.absolutePath
                    // Sends a final 100 even if the last reported percent was lower.
                    progressListener?.onProgress(100)
                    Log.d(TAG, "下载完成: ${result.absolutePath}, size=${result.length()}")
                    downloadListener?.onDownloadSuccess(result.absolutePath)
                } catch (e: Throwable) {
                    // An InterruptedException, the job's own cancellation or a message containing
                    // "取消" is only logged, so a cancelled download never calls onDownloadFailed.
                    if (e is InterruptedException || e is CancellationException || e.message?.contains("取消") == true) {
                        Log.d(TAG, "下载已取消")
                    } else {
                        Log.e(TAG, "下载 APK 失败", e)
                        downloadListener?.onDownloadFailed("下载失败: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            // Catches exceptions thrown while preparing, before any job is launched.
            Log.e(TAG, "下载 APK 失败", e)
            downloadListener?.onDownloadFailed("下载失败: ${e.message}")
        }
    }
}
