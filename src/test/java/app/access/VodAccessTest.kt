/*
 * VodAccess over a VodBean's layers: the merged rights of content, play source and episode, the
 * episode's badge, and the client grant cache turning it to unlocked.
 */
package app.access

import cn.calsavel.vod.bean.VodBean
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class VodAccessTest {
    @Test
    fun layersMergeAndAGrantUnlocksTheEpisodeBadge() {
        val bean = Gson().fromJson(
            """{"id": 7, "playSources": [{"id": 1, "coinPrice": 5,
               "episodes": [{"episodeId": 3, "rewardedAdEnabled": true, "rewardPlacementCode": "reward_custom"}]}]}""",
            VodBean::class.java,
        )
        val merged = VodAccess.aggregateRights(bean, 1, 3, null)
        assertEquals(listOf(true, 5, "play_source", true, "reward_custom"),
            listOf(merged.isPlayAllowed, merged.pointsPlayCost, merged.scope, merged.rewardedAdEnabled, merged.rewardPlacementCode))
        val episode = VodBean.findEpisode(bean, 1, 3)
        assertEquals(VodAccess.CODE_AD, VodAccess.episodeStatus(bean, 1, episode).badgeType)
        VodAccess.recordGrant(7, VodAccess.SCOPE_EPISODE, 3)
        assertEquals(AccessBadgeInfo("已解锁", VodAccess.CODE_UNLOCKED, isUnlocked = true), VodAccess.episodeStatus(bean, 1, episode))
    }
}
