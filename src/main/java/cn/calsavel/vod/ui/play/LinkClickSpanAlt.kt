/*
 * A clickable text span that runs the given action on tap and draws its text in the given color,
 * not underlined.
 */
package cn.calsavel.vod.ui.play

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class LinkClickSpanAlt(
    private val action: () -> Unit,
    private val color: Int
) : ClickableSpan() {
    override fun onClick(widget: View) {
        action()
    }
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        ds.color = color
    }
}
