/*
 * Membership rules VodAccess asks about a user's member type (group id) and a layer's allowed
 * member groups: whether the type may watch, how many groups the layer opens to (its try-see
 * count), and which types are SVIP (shown with the SVIP badge).
 */
package app.member

object MembershipBadge {
    /** The member type shown as SVIP (1 is VIP); VodAccess shows type 7 as SVIP as well. */
    private const val SVIP_TYPE = 2

    /** A member of any type may watch when the layer names no groups and emptyAllowsAll is set. */
    @JvmStatic
    fun isMemberTypeAllowed(userMemberType: Int, emptyAllowsAll: Boolean, allowedGroupIds: List<Int>?): Boolean {
        if (userMemberType <= 0) return false
        val groups = allowedGroupIds.orEmpty().filter { it > 0 }
        return if (groups.isEmpty()) emptyAllowsAll else userMemberType in groups
    }

    /** The number of distinct member groups the layer opens to. */
    @JvmStatic
    fun resolveTrySee(allowedGroupIds: List<Int>?): Int = allowedGroupIds.orEmpty().filter { it > 0 }.distinct().size

    @JvmStatic
    fun isSvipType(memberType: Int): Boolean = memberType == SVIP_TYPE
}
