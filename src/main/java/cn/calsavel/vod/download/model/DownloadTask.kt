/*
 * A video download task as the download manager (downloader.DownloadManager) holds it: the
 * episode's address (its key), title, cover and state. DownloadState is the task's state;
 * DownloadStatusCollector reads it, and each state's name is what the manager stores.
 */
package cn.calsavel.vod.download.model

data class DownloadTask(
    val url: String,
    val title: String,
    val cover: String,
    val state: DownloadState
)

sealed class DownloadState(val name: String) {
    object Queued : DownloadState("queued")
    object Preparing : DownloadState("preparing")
    object Downloading : DownloadState("downloading")
    object Paused : DownloadState("paused")
    object Completed : DownloadState("completed")
    object Failed : DownloadState("failed")

    companion object {
        fun of(name: String): DownloadState =
            listOf(Queued, Preparing, Downloading, Paused, Completed, Failed).find { it.name == name } ?: Paused
    }
}
