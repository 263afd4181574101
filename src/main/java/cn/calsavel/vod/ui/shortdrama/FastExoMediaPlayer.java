/*
 * Wraps ExoMediaPlayer so every instance uses small buffer targets and reads through the single
 * cache held by ShortDramaCacheManager. release() detaches and drops the internal player before
 * the base release runs, and setDataSource only builds the media source without preparing it.
 */
package cn.calsavel.vod.ui.shortdrama;

import android.content.Context;

import xyz.doikki.videoplayer.exo.ExoMediaPlayer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;

import java.util.Map;

public class FastExoMediaPlayer extends ExoMediaPlayer {

    public FastExoMediaPlayer(Context context) {
        super(context);
        
        // Short buffers so playback starts quickly
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        1500,
                        5000,
                        250,
                        500
                )
                .build();
        
        setLoadControl(loadControl);
        
        ShortDramaCacheManager cacheManager = ShortDramaCacheManager.getInstance(context);
        // This is the same cache object that ShortDramaPreloadManager fills, so bytes it fetched
        // ahead are on hand when this player starts.
        mMediaSourceHelper.setCache(cacheManager.getCache());
    }

    @Override
    public void release() {
        if (mInternalPlayer != null) {
            mInternalPlayer.removeListener(this);
            
            // The field is cleared before release() is called, so a second release() or the super
            // call finds no player here, and any throw from release is swallowed so
            // super.release() still runs.
            ExoPlayer temp = mInternalPlayer;
            mInternalPlayer = null;
            
            try {
                temp.release();
            } catch (Throwable ignored) {
            }
        }
        super.release();
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) {
        // Only stores the source built by the helper with its third argument set to true.
        mMediaSource = mMediaSourceHelper.getMediaSource(path, headers, true);
    }
}
