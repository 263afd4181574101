/*
 * Lists the known ad network keys and answers two questions: whether a name is a recognized key,
 * and whether that network's SDK can be used now.
 */
package ad.apex

import java.util.Locale

object AdNetworks {
    const val CSJ = "csj"
    const val KUAISHOU = "kuaishou"
    const val BAIQINGTENG = "baiqingteng"
    const val GREYWHALE = "greywhale"
    const val MANGO = "mango"
    const val APEXADX = "apexadx"
    const val ADMOB = "admob"

    private val supportedNetworks = linkedSetOf(
        CSJ, KUAISHOU, BAIQINGTENG, GREYWHALE, MANGO, APEXADX, ADMOB
    )

    @JvmStatic
    fun isSupported(network: String?): Boolean =
        !network.isNullOrBlank() && network.trim().lowercase(Locale.ROOT) in supportedNetworks

    @JvmStatic
    fun isAvailable(network: String?): Boolean {
        // Matching trims and lowercases with Locale.ROOT, so " CSJ " maps to csj. Null returns
        // false, and every recognized key not listed below is reported unavailable.
        val value = network?.trim()?.lowercase(Locale.ROOT) ?: return false
        return when (value) {
            CSJ -> true
            GREYWHALE -> GreywhaleBootstrap.isSdkPresent()
            APEXADX -> ApexAdxBootstrap.isSdkPresent()
            else -> false
        }
    }
}
