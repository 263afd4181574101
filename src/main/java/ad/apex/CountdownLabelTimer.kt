/*
 * Shows the whole seconds left on a label every second, rounding up so 2400 ms reads 3s, and hides
 * the label when done.
 */
package ad.apex

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

class CountdownLabelTimer(
    private val label: TextView,
    millis: Long
) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        val seconds = (millisUntilFinished / 1000).toInt() + 1
        label.text = "${seconds}s"
    }

    override fun onFinish() {
        label.visibility = View.GONE
    }
}
