/*
 * Copies the state of the download task with a matching url into the two booleans on
 * DownloadFlags, once for each task list the flow emits.
 */
package cn.calsavel.vod.ui.play

import cn.calsavel.vod.download.model.DownloadState
import cn.calsavel.vod.download.model.DownloadTask
import flags.DownloadFlags
import kotlinx.coroutines.flow.FlowCollector

class DownloadStatusCollector(
    private val flags: DownloadFlags,
    private val url: String
) : FlowCollector<List<DownloadTask>> {
    override suspend fun emit(value: List<DownloadTask>) {
        onTasksChanged(value)
    }

    suspend fun onTasksChanged(tasks: List<DownloadTask>) {
        // Only the first matching task is used, and with no match both flags keep their previous
        // values.
        val currentTask = tasks.find { it.url == url }
        if (currentTask != null) {
            // Downloading, Queued and Preparing count as downloading and Completed as done, and
            // any other state clears both; for example, a Queued task sets isDownloading true and
            // isCompleted false.
            when (currentTask.state) {
                is DownloadState.Downloading,
                is DownloadState.Queued,
                is DownloadState.Preparing -> {
                    flags.isDownloading = true
                    flags.isCompleted = false
                }
                is DownloadState.Completed -> {
                    flags.isDownloading = false
                    flags.isCompleted = true
                }
                else -> {
                    flags.isDownloading = false
                    flags.isCompleted = false
                }
            }
        }
    }
}
