/* LinkClickSpan: a tap runs the action, and the link is drawn in its colour without underline. */
package cn.calsavel.vod.ui.play

import android.text.TextPaint
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LinkClickSpanTest {
    @Test
    fun tapRunsActionInLinkColour() {
        var taps = 0
        // toInt() turns the Long literal, which is above Int.MAX_VALUE, into the same 32-bit ARGB
        // value as a negative Int.
        val span = LinkClickSpan({ taps++ }, 0xFF3366FF.toInt())
        span.onClick(View(RuntimeEnvironment.getApplication()))
        // The paint starts underlined, so the check below shows updateDrawState turning the
        // underline off.
        val paint = TextPaint().apply { isUnderlineText = true }
        span.updateDrawState(paint)
        assertEquals(1, taps)
        assertEquals(0xFF3366FF.toInt(), paint.color)
        assertFalse(paint.isUnderlineText)
    }
}
