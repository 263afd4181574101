/*
 * Holds one ad placement's settings. Every field has a default, so a partial record still builds;
 * sourceType defaults to provider and vipFreeAd to true. The read* functions and isVipFreeAd()
 * are the names the ad code (ad.apex) reads the fields by; the short-drama feed's ad row reads
 * its title (materialExtra, the ad's text), cover (materialUrl), badge and share text (the text
 * and the target address) through the get* functions.
 */
package app.ads

data class ClientAdPlacement(
    val code: String = "",
    val sceneType: String = "",
    val sourceType: String = "provider",
    val providerCode: String = "",
    val appId: String = "",
    val adUnitId: String = "",
    val businessType: String = "",
    val materialType: String = "",
    val materialUrl: String = "",
    val materialExtra: String = "",
    val targetType: String = "",
    val targetUrl: String = "",
    val badgeText: String = "",
    val skipSeconds: Int = 0,
    val vipFreeAd: Boolean = true,
    val dailyLimit: Int = 0,
    val durationSeconds: Int = 0,
    val version: Long = 0
) {
    fun readCode(): String = code
    fun readAppId(): String = appId
    fun readAdUnitId(): String = adUnitId
    fun readBadgeText(): String = badgeText
    fun isVipFreeAd(): Boolean = vipFreeAd
    fun getTitle(): String = materialExtra
    fun getCoverUrl(): String = materialUrl
    fun getBadge(): String = badgeText
    fun getShareText(): String = listOf(materialExtra, targetUrl).filter { it.isNotBlank() }.joinToString(" ")
}
