/*
 * A factory function object: each call builds a new HeaderAdapter with setHeaderAndEmpty(true)
 * already applied.
 */
package cn.calsavel.vod.ui.play

object CreateHeaderAdapter : () -> VideoDetailFragment.HeaderAdapter {
    override fun invoke(): VideoDetailFragment.HeaderAdapter = VideoDetailFragment.HeaderAdapter().apply {
        setHeaderAndEmpty(true)
    }
}
