package vod.playback

import cn.calsavel.vod.bean.VodBean

/**
 * Error state with a message and, optionally, the video involved.
 */
data class PlayerPlaybackError(
    val message: String,
    val vodBean: VodBean? = null
) : PlayerPlaybackState
