/*
 * The player factory the short-drama screens give their VideoView: every player it makes is a
 * FastExoMediaPlayer, so playback reads through the ShortDramaCacheManager cache that
 * ShortDramaPreloadManager fills ahead of time.
 */
package media;

import android.content.Context;

import cn.calsavel.vod.ui.shortdrama.FastExoMediaPlayer;

import xyz.doikki.videoplayer.player.PlayerFactory;

public final class PlayerFactories {
    private PlayerFactories() {
    }

    public static PlayerFactory<FastExoMediaPlayer> create() {
        return new PlayerFactory<FastExoMediaPlayer>() {
            @Override
            public FastExoMediaPlayer createPlayer(Context context) {
                return new FastExoMediaPlayer(context);
            }
        };
    }
}
