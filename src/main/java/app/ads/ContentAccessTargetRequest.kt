/*
 * Identifies which content, source, episode or play item an access check targets.
 */
package app.ads

data class ContentAccessTargetRequest(
    val contentId: Int,
    val sourceId: Int = 0,
    val episodeId: Int = 0,
    val playItemId: Int = 0,
    val scope: String = "",
    val targetId: Int = 0,
)
