/*
 * Describes the badge shown for content access: its text, its type and its SVIP and unlocked
 * flags. With defaults only, it carries the NONE type.
 */
package app.access

data class AccessBadgeInfo(
    val text: String = "",
    val badgeType: String = TYPE_NONE,
    val isSvip: Boolean = false,
    val isUnlocked: Boolean = false
) {
    companion object {
        /**
         * The badgeType field is meant to hold one of these strings, but nothing in this class checks
         * it.
         */
        const val TYPE_NONE = "NONE"
        const val TYPE_VIP = "VIP"
        const val TYPE_SVIP = "SVIP"
        const val TYPE_COIN = "COIN"
        const val TYPE_AD = "AD"
        const val TYPE_UNLOCKED = "UNLOCKED"
    }
}
