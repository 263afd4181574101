/*
 * Holds the play permissions for a piece of content, covering VIP, pay-per-view points, login,
 * rewarded and pre-roll ads, and the scope a grant covers. Its methods derive simple yes/no
 * answers and a display label from these fields.
 */
package app.access

data class PlayRights(
    val needVip: Boolean = false,
    val vipAllowedMemberGroupIds: List<Int>? = null,
    val isPayPerView: Boolean = false,
    val pointsPlay: Int = 0,
    val needLogin: Boolean = false,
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
     * Reduces to pointsPlay > 0. For example, isPayPerView true with pointsPlay 0 gives false.
     */
    fun isPlayAllowed(): Boolean = (isPayPerView || pointsPlay > 0) && pointsPlay > 0

    fun isVipRequired(): Boolean = needVip

    /**
     * True if VIP, points play or a rewarded ad applies. needLogin and accessUnlocked are not read
     * here.
     */
    fun isWatchable(): Boolean = needVip || isPlayAllowed() || rewardedAdEnabled

    /**
     * Maps known scope codes to display labels. Any other value gets the generic label.
     */
    fun getScopeLabel(): String = when (scope) {
        "play_item_quality" -> "当前画质"
        "episode" -> "本集"
        "play_source" -> "当前播放源"
        "content" -> "整部影片"
        else -> "当前内容"
    }
}
