/*
 * Holds the play permissions for a piece of content, covering VIP, pay-per-view points, login,
 * rewarded and pre-roll ads, and the scope a grant covers. Its methods derive simple yes/no
 * answers and a display label from these fields.
 */
package app.access

data class PlayRights(
    val needsVip: Boolean = false,
    val vipAllowedMemberGroupIds: List<Int>? = null,
    val isPayPerView: Boolean = false,
    val pointsPlayCost: Int = 0,
    val isLoginRequired: Boolean = false,
    val scope: String = "",
    val targetId: Int = 0,
    val rewardedAdEnabled: Boolean = false,
    val rewardPlacementCode: String = "",
    val rewardGrantScope: String = "",
    val rewardGrantDurationMins: Int = 0,
    val preRollAdEnabled: Boolean = false,
    val preRollPlacementCode: String = "",
    val accessUnlocked: Boolean = false
) {
    /**
     * Reduces to pointsPlayCost > 0. For example, isPayPerView true with pointsPlayCost 0 gives false.
     */
    val isPlayAllowed: Boolean get() = (isPayPerView || pointsPlayCost > 0) && pointsPlayCost > 0

    fun isVipRequired(): Boolean = needsVip

    /**
     * True if VIP, points play or a rewarded ad applies. isLoginRequired and accessUnlocked are not read
     * here.
     */
    val isWatchable: Boolean get() = needsVip || isPlayAllowed || rewardedAdEnabled

    /**
     * Maps known scope codes to display labels. Any other value gets the generic label.
     */
    val scopeLabel: String get() = when (scope) {
        "play_item_quality" -> "当前画质"
        "episode" -> "本集"
        "play_source" -> "当前播放源"
        "content" -> "整部影片"
        else -> "当前内容"
    }
}
