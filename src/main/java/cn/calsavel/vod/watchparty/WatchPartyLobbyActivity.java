/*
 * The watch-party lobby on a screen of its own, opened by a room link (MainActivity starts it with
 * ACTION_VIEW and the link as data): it hosts a WatchPartyLobbyFragment made with the link's room
 * code, which lists the rooms and enters that room.
 */
package cn.calsavel.vod.watchparty;

import cn.calsavel.vod.R;
import cn.calsavel.vod.base.BaseActivity;

public class WatchPartyLobbyActivity extends BaseActivity {

    @Override
    public int getLayoutResID() {
        return R.layout.activity_watch_party_lobby;
    }

    @Override
    public void initView() {
        if (findFragment(WatchPartyLobbyFragment.class) == null) {
            loadMultipleRootFragment(R.id.fl_watch_party_lobby, 0,
                    WatchPartyLobbyFragment.newInstance(WatchPartyDeepLink.roomCodeOf(getIntent().getData())));
        }
    }
}
