/*
 * A clickable text span that runs the given action when tapped and draws its text in the given
 * color with no underline.
 */
package cn.calsavel.vod.ui.play

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class LinkClickSpan(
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
