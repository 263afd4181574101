/*
 * The download state of one episode as the video detail shows it (DownloadStatusCollector sets
 * it from the episode's task): downloading or completed. Each change runs onChange, so the
 * holder can redraw.
 */
package flags

class DownloadFlags(private val onChange: () -> Unit = {}) {
    var isDownloading: Boolean = false
        set(value) {
            field = value
            onChange()
        }
    var isCompleted: Boolean = false
        set(value) {
            field = value
            onChange()
        }
}
