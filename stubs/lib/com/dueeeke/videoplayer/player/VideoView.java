/*
 * Stand-in for the video player's com.dueeeke.videoplayer.player.VideoView (DKVideoPlayer 3.2),
 * whose library is served only under its new name xyz.doikki. There VideoView lost its type
 * parameter, which the screens still give (new VideoView<>(this)); this class keeps the old
 * generic form and hands everything on to the served BaseVideoView.
 */
package com.dueeeke.videoplayer.player;

import android.content.Context;
import android.util.AttributeSet;

import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;

public class VideoView<P extends AbstractPlayer> extends BaseVideoView<P> {
    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
