/*
 * Implements InvocationHandler so that every call made on a proxy built with it is forwarded,
 * along with its method and arguments, to RewardedAccessAds.ListenerCallbacks.handleSdkCallback.
 * The placement, request, session and other values captured at construction are passed with each
 * call, and the handler's return value becomes the proxy call's result.
 */
package ad.apex

import app.ads.ClientAdPlacement
import app.ads.ContentAccessTargetRequest
import app.ads.RewardedAccessSession
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.jvm.internal.k1_2
import lg.q_2

class ApexAdxProxyHandler(
    private val placement: ClientAdPlacement,
    private val contentRequest: ContentAccessTargetRequest,
    private val rewardSession: RewardedAccessSession,
    private val ref: k1_2.a_2,
    private val tag: String,
    private val index: Int,
    private val callback: q_2,
) : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any?>?): Any? {
        return RewardedAccessAds.ListenerCallbacks.handleSdkCallback(
            placement,
            contentRequest,
            rewardSession,
            ref,
            tag,
            index,
            callback,
            proxy,
            method,
            args,
        )
    }
}
