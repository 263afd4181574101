/*
 * Sends playback progress to the server at a limited rate. Each call turns milliseconds into whole
 * seconds. It reports only when forced, when the content or episode differs from the last report,
 * when progress moved at least 15 seconds, or when 15 seconds of wall time have passed. The
 * last-sent values are kept per instance, and the server's reply and any error are dropped.
 */
package app.media

import app.ads.ApiService
import app.auth.PlaybackConfig
import app.auth.Retrofit2Utils
import cn.calsavel.vod.bean.BaseResult
import io.reactivex.schedulers.Schedulers
import kotlin.math.abs

class PlaybackReporter {
    private var lastReportTime = 0L
    private var lastContentId = 0L
    private var lastEpisodeId = 0L
    /**
     * The first accepted call always reports, since lastContentId starts at 0 and contentId must
     * be positive to get this far.
     */
    private var lastProgressSeconds = -1L

    @JvmOverloads
    fun reportProgressIfDue(
        contentId: Long,
        episodeId: Long,
        progressMs: Long,
        durationMs: Long,
        force: Boolean = false
    ) {
        if (!PlaybackConfig.isProgressReportEnabled() || contentId <= 0L) return

        val progressSeconds = progressMs.coerceAtLeast(0L) / 1000L
        val durationSeconds = durationMs.coerceAtLeast(0L) / 1000L
        // Nothing is sent when both values round down to zero, for example 800 ms of progress in a
        // 900 ms duration.
        if (progressSeconds == 0L && durationSeconds == 0L) return

        val now = System.currentTimeMillis()
        val targetChanged = contentId != lastContentId || episodeId != lastEpisodeId
        val progressChanged = abs(progressSeconds - lastProgressSeconds) >= MIN_DURATION_DELTA_SECONDS
        val enoughTimePassed = now - lastReportTime >= MIN_INTERVAL_MS
        // Example: for the same episode, a last report at 30 s of progress, now at 40 s and 10000
        // ms later, gives a delta of 10 and an interval under 15000, so the call returns.
        if (!force && !targetChanged && !progressChanged && !enoughTimePassed) return

        val body = mutableMapOf<String, Any>(
            "contentId" to contentId,
            "progressSeconds" to progressSeconds,
            "durationSeconds" to durationSeconds,
            "platform" to "android"
        )
        // episodeId is sent only when positive; otherwise the key is left out of the body.
        if (episodeId > 0L) {
            body["episodeId"] = episodeId
        }

        // State is recorded before the request is made, so a failed send still counts toward
        // throttling.
        lastReportTime = now
        lastContentId = contentId
        lastEpisodeId = episodeId
        lastProgressSeconds = progressSeconds

        Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)
            .updatePlayProgress(body)
            .subscribeOn(Schedulers.io())
            .subscribe(
                { onReportSuccess(it) },
                { onReportError(it) },
            )
    }

    companion object {
        private const val MIN_INTERVAL_MS = 15_000L
        private const val MIN_DURATION_DELTA_SECONDS = 15L

        private fun onReportSuccess(result: BaseResult<*>) {
            // The result is ignored.
        }

        private fun onReportError(error: Throwable) {
            // Errors are ignored.
        }
    }
}
