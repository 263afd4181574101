/*
 * The player setting: which player the play screens use ("exo", the default, or "ijk"), stored in
 * SPUtils under KEY_PLAYER_TYPE. getPlayerType is what the launchers read; the screen itself has
 * no page of its own yet.
 */
package cn.calsavel.vod.ui.settings;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.SPUtils;

public class PlayerSettingsActivity extends AppCompatActivity {
    public static final String KEY_PLAYER_TYPE = "KEY_PLAYER_TYPE";

    public static String getPlayerType() {
        return SPUtils.getInstance().getString(KEY_PLAYER_TYPE, "exo");
    }
}
