/*
 * Opens the player screen for a watch-party room from a snapshot. It passes a minimal VodBean plus
 * the room id and code as intent extras.
 */
package cn.calsavel.vod.watchparty

import android.content.Context
import android.content.Intent

import cn.calsavel.vod.bean.VodBean
import cn.calsavel.vod.ui.play.IjkNewPlayActivity
import cn.calsavel.vod.ui.play.NewPlayActivity
import cn.calsavel.vod.ui.settings.PlayerSettingsActivity

object WatchPartyRoomLauncher {

    fun open(context: Context, snapshot: WatchPartySnapshot) {
        // The Ijk player is kept when the caller is already inside it or when the player setting
        // is ijk; otherwise NewPlayActivity is used.
        val targetCls = if (context is IjkNewPlayActivity || PlayerSettingsActivity.getPlayerType() == "ijk") {
            IjkNewPlayActivity::class.java
        } else {
            NewPlayActivity::class.java
        }
        val vod = VodBean().also {
            it.setVodId(snapshot.room.contentId.toInt())
            it.setVodName(snapshot.room.title)
        }
        val intent = Intent(context, targetCls).apply {
            // Together these flags reuse an instance of the target already in the task and clear
            // the screens above it, so no second player is stacked.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("KEY_VOD", vod)
            putExtra("watch_party_room_id", snapshot.room.id)
            putExtra("watch_party_room_code", snapshot.room.roomCode)
        }
        context.startActivity(intent)
    }
}
