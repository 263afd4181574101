/*
 * Groups the identifiers, placement and expiry of one rewarded-ad access session.
 */
package app.ads

data class RewardedAccessSession(
    val businessNo: String = "",
    val placementCode: String = "",
    val pangleUserId: String = "",
    val extra: String = "",
    val expiresAt: String = "",
)
