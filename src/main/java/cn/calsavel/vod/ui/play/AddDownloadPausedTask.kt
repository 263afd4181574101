/*
 * Adds a download task for the given url, title and cover, then reports the outcome: on success a
 * long toast over the fragment's activity, on any exception a log entry and a short toast with the
 * exception message.
 */
package cn.calsavel.vod.ui.play

import android.util.Log
import android.widget.Toast
import com.blankj.utilcode.util.ToastUtils
import downloader.DownloadManager

/**
 * 添加下载任务协程（暂停状态）
 */
class AddDownloadPausedTask(
    private val downloadManager: DownloadManager,
    private val url: String,
    private val title: String,
    private val cover: String,
    private val fragment: VideoDetailFragment
) {
    suspend fun execute() {
        try {
            downloadManager.addTask(url, title, cover)
            Toast.makeText(fragment.activity, "已添加到下载队列(已暂停)\n可在【下载中】页面查看", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e("VideoDetailFragment", "添加下载任务失败", e)
            ToastUtils.showShort("添加下载任务失败: ${e.message}")
        }
    }
}
