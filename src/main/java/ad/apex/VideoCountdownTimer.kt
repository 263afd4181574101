/*
 * Runs the same per-second skip countdown as the dialog timer. At the end it records completion
 * and passes its shared finished flag, timer reference, video, container and view to
 * dispatchFinishDirectSplash along with onFinish.
 */
package ad.apex

import ad.apex.UnifiedAdManager.reportEvent
import ad.apex.UnifiedAdManager.dispatchFinishDirectSplash
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import app.ads.ClientAdPlacement
import kotlin.jvm.internal.Ref

class VideoCountdownTimer(
    private val durationSeconds: Int,
    private val skipAfterSeconds: Int,
    private val skipReady: Ref.BooleanRef,
    private val skipLabel: TextView,
    private val placement: ClientAdPlacement,
    private val finished: Ref.BooleanRef,
    private val timerRef: Ref.ObjectRef<CountDownTimer?>,
    private val stopVideo: Boolean,
    private val videoView: VideoView,
    private val container: ViewGroup,
    private val view: View,
    private val onFinish: () -> Unit,
    millis: Long
) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        val remaining = (millisUntilFinished / 1000).toInt() + 1
        // Skip opens once the remaining seconds fall to durationSeconds minus skipAfterSeconds;
        // with 5 and 5 the threshold is 0, which remaining never reaches, so no tick opens it.
        if (remaining <= durationSeconds - skipAfterSeconds) {
            skipReady.element = true
            skipLabel.text = "$remaining s | 跳过"
        } else {
            skipLabel.text = "$remaining s"
        }
    }

    override fun onFinish() {
        reportEvent(placement.readCode(), "complete")
        dispatchFinishDirectSplash(finished, timerRef, stopVideo, videoView, container, view, onFinish)
    }
}
