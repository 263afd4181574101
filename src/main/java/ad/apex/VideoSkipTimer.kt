/*
 * Counts down a video ad shown in a dialog, labelling the remaining seconds and opening the shared
 * skip flag once skipAfterSeconds have passed. At the end it stops playback if asked, closes the
 * dialog, records completion and calls the supplied callback.
 */
package ad.apex

import ad.apex.UnifiedAdManager.reportEvent
import android.app.Dialog
import android.os.CountDownTimer
import android.widget.TextView
import android.widget.VideoView
import app.ads.ClientAdPlacement
import kotlin.jvm.internal.Ref

class VideoSkipTimer(
    private val durationSeconds: Int,
    private val skipAfterSeconds: Int,
    private val skipReady: Ref.BooleanRef,
    private val skipLabel: TextView,
    private val stopVideo: Boolean,
    private val videoView: VideoView,
    private val dialog: Dialog,
    private val placement: ClientAdPlacement,
    private val onFinish: () -> Unit,
    millis: Long
) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        val remaining = (millisUntilFinished / 1000).toInt() + 1
        // Seconds round up: 10999 ms gives 11. With durationSeconds 15 and skipAfterSeconds 5,
        // skip opens at remaining 10, and skipReady never goes back to false.
        if (remaining <= durationSeconds - skipAfterSeconds) {
            skipReady.element = true
            skipLabel.text = "$remaining s | 跳过"
        } else {
            skipLabel.text = "$remaining s"
        }
    }

    override fun onFinish() {
        skipReady.element = true
        skipLabel.text = "跳过"
        try {
            if (stopVideo) {
                videoView.stopPlayback()
            }
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        } catch (t: Throwable) {
        }
        reportEvent(placement.readCode(), "complete")
        onFinish.invoke()
    }
}
