/*
 * The short-drama feed's name for PlayerFactories: the same cached FastExoMediaPlayer factory.
 */
package media;

import cn.calsavel.vod.ui.shortdrama.FastExoMediaPlayer;

import xyz.doikki.videoplayer.player.PlayerFactory;

public final class PlayerFactoryProvider {
    private PlayerFactoryProvider() {
    }

    public static PlayerFactory<FastExoMediaPlayer> create() {
        return PlayerFactories.create();
    }
}
