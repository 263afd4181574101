/*
 * Wraps the result of a content access check: whether playback is allowed, plus a requirement list
 * that the finder methods scan for unmet entries by kind.
 */
package app.ads

data class ContentAccessCheckResult(
    val contentId: Int = 0,
    val canPlay: Boolean = false,
    val needLogin: Boolean = false,
    val trySeeSeconds: Int = 0,
    val requirements: List<ContentAccessRequirement>? = emptyList()
) {
    val isAllowed: Boolean
        get() = canPlay
    /**
     * Null requirements are read as empty, so every query below returns false or null instead of
     * failing.
     */
    val requirementsOrEmpty: List<ContentAccessRequirement>
        get() = requirements ?: emptyList()

    /**
     * Counted means unmet with a positive coinPrice; findFirstCountedRequirement applies the
     * same test.
     */
    fun hasCountedRequirement(): Boolean =
        requirementsOrEmpty.any { !it.satisfied && it.coinPrice > 0 }

    fun hasFlaggedRequirement() =
        requirementsOrEmpty.any { !it.satisfied && it.rewardedAdEnabled }

    fun listEnabledRequirements(): List<ContentAccessRequirement> =
        requirementsOrEmpty.filter { !it.satisfied && it.hasAnyAccess }

    /**
     * Unlike the other finders, this ignores satisfied and picks the last entry whose
     * preRollAdEnabled is true.
     */
    fun findLastSatisfiedRequirement(): ContentAccessRequirement? =
        requirementsOrEmpty.lastOrNull { it.preRollAdEnabled }

    fun findFirstCountedRequirement(): ContentAccessRequirement? =
        requirementsOrEmpty.firstOrNull { !it.satisfied && it.coinPrice > 0 }

    fun findFirstVipRequirement() =
        requirementsOrEmpty.firstOrNull { !it.satisfied && it.vipEnabled }

    fun findFirstFlaggedRequirement(): ContentAccessRequirement? =
        requirementsOrEmpty.firstOrNull { !it.satisfied && it.rewardedAdEnabled }

    fun findFirstEnabledRequirement() =
        requirementsOrEmpty.firstOrNull { !it.satisfied && it.hasAnyAccess }
}
