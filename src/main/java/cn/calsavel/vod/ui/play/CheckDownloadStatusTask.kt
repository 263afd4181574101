/*
 * Collects every task list from the download manager's flow into a DownloadStatusCollector, so the
 * flags follow the task for url while execute stays suspended.
 */
package cn.calsavel.vod.ui.play

import downloader.DownloadManager
import flags.DownloadFlags

/**
 * 检查剧集下载状态（协程版本）
 */
class CheckDownloadStatusTask(
    private val downloadManager: DownloadManager,
    private val flags: DownloadFlags,
    private val url: String
) {
    suspend fun execute() {
        downloadManager.tasksFlow().collect(DownloadStatusCollector(flags, url))
    }
}
