/*
 * Holds the unlock options for one target (VIP, coin price, rewarded or pre-roll ad) and whether
 * access is already satisfied; every field has a default.
 */
package app.ads

data class ContentAccessRequirement(
    val scope: String = "",
    val targetId: Int = 0,
    val vipEnabled: Boolean = false,
    val vipMemberGroupIds: List<Int>? = emptyList(),
    val coinPrice: Int = 0,
    val rewardedAdEnabled: Boolean = false,
    val rewardPlacementCode: String = "",
    val rewardGrantScope: String = "",
    val rewardGrantDurationMins: Int = 0,
    val preRollAdEnabled: Boolean = false,
    val preRollPlacementCode: String = "",
    val satisfied: Boolean = false,
    val grantSource: String = "",
) {
    /**
     * Pre-roll ads are not counted, so a requirement with only preRollAdEnabled yields false.
     */
    val hasAnyAccess: Boolean
        get() = vipEnabled || coinPrice > 0 || rewardedAdEnabled

    val displayLabel: String
        get() = when (scope) {
            "play_item_quality" -> "当前画质"
            "episode" -> "本集"
            "play_source" -> "当前播放源"
            "content" -> "整部影片"
            else -> "当前内容"
        }

    /**
     * Turns a null group list into an empty one.
     */
    val vipMemberGroupIdsOrEmpty: List<Int>
        get() = vipMemberGroupIds.orEmpty()
}
