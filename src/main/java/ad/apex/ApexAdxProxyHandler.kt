/*
 * Implements InvocationHandler so that every call made on a proxy built with it is forwarded,
 * along with its method and arguments, to ContentAccessAdHelper.handleSdkCallback (and on to its
 * Pangle reward-event handler, for the rewarded ad's interaction listener). The placement, request,
 * session, the ad's reward flag and the other values captured at construction are passed with each
 * call, and the handler's return value becomes the proxy call's result.
 */
package ad.apex

import app.ads.ClientAdPlacement
import app.ads.ContentAccessCheckResult
import app.ads.ContentAccessTargetRequest
import app.ads.RewardedAccessSession
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.jvm.internal.Ref

class ApexAdxProxyHandler(
    private val placement: ClientAdPlacement,
    private val contentRequest: ContentAccessTargetRequest,
    private val rewardSession: RewardedAccessSession,
    private val ref: Ref.BooleanRef,
    private val tag: String,
    private val index: Int,
    private val callback: (Boolean, ContentAccessCheckResult?, String?) -> Unit,
) : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        return ContentAccessAdHelper.handleSdkCallback(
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
