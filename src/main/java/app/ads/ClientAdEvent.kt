/*
 * Records one ad event against a placement code, with optional content fields.
 */
package app.ads

data class ClientAdEvent(
    val placementCode: String,
    val eventType: String,
    val contentId: Int = 0,
    val businessNo: String = ""
)
