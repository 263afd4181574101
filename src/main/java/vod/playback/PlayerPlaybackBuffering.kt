package vod.playback

import cn.calsavel.vod.bean.VodBean

/**
 * Buffering state that carries the video, the URL and its source and URL indices.
 */
data class PlayerPlaybackBuffering(
    val vodBean: VodBean,
    val playUrl: String,
    val sourceIndex: Int,
    val urlIndex: Int
) : PlayerPlaybackState
