/*
 * Unlocks content by playing a rewarded video from one of two ad SDKs that are reached only
 * through reflection, and falls back to bridgeShowRewardedOverlay whenever an SDK class, method or
 * callback is missing or fails. Each loader is a (Boolean) -> Unit that takes a hasLive flag. When
 * the flag is true, the loader builds the SDK request, registers a java.lang.reflect.Proxy
 * listener and starts loading. Proxy callbacks are routed by method name to handlers. These report
 * events, post show or fallback work to the main handler, and record in a Ref.BooleanRef whether a
 * reward callback fired. On close, that flag decides between querying the business unlock and then
 * running the grant check with true, or finishing without access.
 */
package ad.apex

import android.app.Activity
import android.util.Log
import app.ads.ClientAdPlacement
import app.ads.ContentAccessCheckResult
import app.ads.ContentAccessTargetRequest
import app.ads.RewardedAccessSession
import com.hjq.toast.ToastUtils
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.jvm.internal.Ref

/**
 * Holds no state of its own. Every per-ad value travels through parameters and through Ref objects
 * created for each load, so two loads never share a reward flag.
 */
internal object ContentAccessAdHelper {

    /**
     * A callable that receives a Boolean readiness result and carries one unlock attempt through
     * the Greywhale SDK or the overlay fallback. onComplete is what finally reports whether access
     * is allowed, the check result or an error message.
     */
    private class GreywhaleRewardLoader(
        private val activity: Activity,
        private val placement: ClientAdPlacement,
        private val session: RewardedAccessSession,
        private val checkReq: ContentAccessTargetRequest,
        private val grantScopeHint: String,
        private val index: Int,
        private val onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) : (Boolean) -> Unit {

        override fun invoke(p1: Boolean) {
            showGreywhaleRewardedAd(p1)
        }

        private fun showGreywhaleRewardedAd(hasLive: Boolean) {
            // A false flag, or an activity that is finishing or destroyed, skips the SDK entirely
            // because showing needs a live Activity. The overlay path receives the same arguments
            // unchanged.
            if (!hasLive || activity.isFinishing || activity.isDestroyed) {
                Log.i("ContentAccessAdHelper", "灰鲸广告组件未就绪或未集成 AAR，启动通用激励视频体验")
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                return
            }
            try {
                // Classes are looked up by name, so a missing SDK surfaces as
                // ClassNotFoundException or NoSuchMethodException and lands in the catch below.
                val reqCls = Class.forName("com.hzhj.openads.req.HJRewardAdRequest")
                val reqCtor = reqCls.getConstructor(String::class.java, String::class.java, Map::class.java)
                // The request takes the ad unit id, an empty second string and a null map.
                val adReq = reqCtor.newInstance(placement.readAdUnitId(), "", null)

                // Set only by the onVideoRewarded callback and read at onVideoAdClosed. Because it
                // starts false, a close without that callback counts as not watched.
                val grayWhaleRewarded = Ref.BooleanRef()
                val listenerCls = Class.forName("com.hzhj.openads.listener.HJOnAdsSdkRewardListener")
                val rewardCls = Class.forName("com.hzhj.openads.HJAdsSdkReward")

                // Filled after construction: the listener proxy must exist before the reward
                // object, yet showing needs that object, so the proxy reaches it through this
                // reference.
                val rewardInstanceRef = Ref.ObjectRef<Any?>()

                // Every listener method call goes to handleGreywhaleEvent together with the Method
                // and its arguments.
                val rewardListener = Proxy.newProxyInstance(
                    listenerCls.classLoader,
                    arrayOf(listenerCls)
                ) { _, method, args ->
                    handleGreywhaleEvent(placement, checkReq, session, grayWhaleRewarded, rewardCls, rewardInstanceRef, activity, grantScopeHint, index, onComplete, method, args)
                }

                val rewardCtor = rewardCls.getConstructor(Activity::class.java, reqCls, listenerCls)
                val rewardInstance = rewardCtor.newInstance(activity, adReq, rewardListener)
                rewardInstanceRef.element = rewardInstance
                // loadAd only starts loading. The outcome arrives later through the proxy, so this
                // method returns before any result exists.
                rewardCls.getMethod("loadAd").invoke(rewardInstance)
            } catch (t: Throwable) {
                // Any throwable, including errors raised inside the SDK constructor or loadAd,
                // leads to the overlay with the same arguments.
                Log.w("ContentAccessAdHelper", "showGreywhaleRewardedAd 反射执行异常，降级自营", t)
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
            }
        }
    }

    /**
     * Same contract as GreywhaleRewardLoader, but for the Pangle SDK. Note that checkReq comes
     * before session in this constructor.
     */
    private class PangleRewardLoader(
        private val activity: Activity,
        private val placement: ClientAdPlacement,
        private val checkReq: ContentAccessTargetRequest,
        private val session: RewardedAccessSession,
        private val grantScopeHint: String,
        private val index: Int,
        private val onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) : (Boolean) -> Unit {

        override fun invoke(p1: Boolean) {
            showPangleRewardedAd(p1)
        }

        private fun showPangleRewardedAd(hasLive: Boolean) {
            if (!hasLive || activity.isFinishing || activity.isDestroyed) {
                // The not-ready case is reported as load_failed before falling back, whereas the
                // Greywhale loader only logs it.
                reportAdEvent2(placement.readCode(), "load_failed", checkReq.contentIdValue, session.businessNoValue)
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                return
            }
            try {
                val sdkCls = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk")
                // The !! turns a null manager or native object into an NPE, which the catch treats
                // like any other failure.
                val adManager = sdkCls.getMethod("getAdManager").invoke(null)!!
                val adNative = adManager.javaClass.getMethod("createAdNative", Activity::class.java).invoke(adManager, activity)!!
                // 2 for landscape, otherwise 1. For example, both portrait and an undefined
                // orientation give 1.
                val orientation = if (activity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) 2 else 1
                val slotCls = Class.forName("com.bytedance.sdk.openadsdk.AdSlot\$Builder")
                // Each setter's return value is chained into the next call through let. The user
                // id becomes "guest" when pangleUserIdValue is blank.
                val slotBuilder = slotCls.newInstance()
                val slot = slotCls.getMethod("setCodeId", String::class.java).invoke(slotBuilder, placement.readAdUnitId())
                    .let { slotCls.getMethod("setUserID", String::class.java).invoke(it, session.pangleUserIdValue.ifBlank { "guest" }) }
                    .let { slotCls.getMethod("setMediaExtra", String::class.java).invoke(it, session.extraValue) }
                    .let { slotCls.getMethod("setOrientation", Int::class.java).invoke(it, orientation) }
                    .let { slotCls.getMethod("build").invoke(it) }!!

                // Proxy for the load listener. Once an ad arrives, handlePangleLoadEvent attaches
                // a separate interaction listener to it.
                val callbackCls = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative\$RewardVideoAdListener")
                val pangleCallback = Proxy.newProxyInstance(
                    callbackCls.classLoader,
                    arrayOf(callbackCls)
                ) { _, method, args ->
                    handlePangleLoadEvent(placement, checkReq, session, activity, grantScopeHint, index, onComplete, method, args)
                }

                // getMethod needs exact parameter types, so the lookup uses the runtime class of
                // the built slot together with the callback interface.
                adNative.javaClass.getMethod("loadRewardVideoAd", slot.javaClass, callbackCls)
                    .invoke(adNative, slot, pangleCallback)
            } catch (t: Throwable) {
                Log.w("ContentAccessAdHelper", "showPangleRewardedAd failed", t)
                // Reflection or SDK failures are reported as load_failed and then fall back, just
                // like the not-ready case.
                reportAdEvent2(placement.readCode(), "load_failed", checkReq.contentIdValue, session.businessNoValue)
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
            }
        }
    }

    /**
     * Dispatches Greywhale listener callbacks by method name. Unmatched names do nothing, and
     * every call returns null. Showing, fallback and close handling are posted to the main
     * handler, so they run on its thread whatever thread the SDK used.
     */
    private fun handleGreywhaleEvent(
        placement: ClientAdPlacement,
        checkReq: ContentAccessTargetRequest,
        session: RewardedAccessSession,
        grayWhaleRewarded: Ref.BooleanRef,
        rewardCls: Class<*>,
        rewardInstanceRef: Ref.ObjectRef<Any?>,
        activity: Activity,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit,
        method: Method,
        args: Array<out Any?>?
    ): Any? {
        when (method.name) {
            "onVideoAdLoadSuccess" -> {
                Log.i("ContentAccessAdHelper", "灰鲸激励视频加载成功，准备展示")
                reportAdEvent2(placement.readCode(), "load_success", checkReq.contentIdValue, session.businessNoValue)
                // showGreywhaleAd reads the instance through rewardInstanceRef, which was set
                // before loadAd ran.
                getMainHandler().post {
                    showGreywhaleAd(rewardCls, rewardInstanceRef, activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                }
            }

            "onVideoAdLoadError", "onVideoAdPlayError" -> {
                // The error object is only logged. Load and play errors take the same fallback,
                // and neither reports load_failed here.
                val errObj = args?.getOrNull(0)
                Log.w("ContentAccessAdHelper", "灰鲸激励视频广告报错: ${method.name} -> $errObj")
                getMainHandler().post {
                    fallbackAfterLoad(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                }
            }

            "onVideoAdPlayStart" -> {
                reportAdEvent2(placement.readCode(), "impression", checkReq.contentIdValue, session.businessNoValue)
            }

            "onVideoAdClicked" -> {
                reportAdEvent2(placement.readCode(), "click", checkReq.contentIdValue, session.businessNoValue)
            }

            "onVideoRewarded" -> {
                Log.i("ContentAccessAdHelper", "灰鲸激励视频奖励发放回调触发")
                // Only marks the flag. Granting waits for the close callback, so a reward followed
                // by a close is the only path to the unlock query.
                grayWhaleRewarded.element = true
            }

            "onVideoAdClosed" -> {
                reportAdEvent2(placement.readCode(), "close", checkReq.contentIdValue, session.businessNoValue)
                getMainHandler().post {
                    verifyRewardThenFinish(grayWhaleRewarded, session, onComplete, checkReq, grantScopeHint, index)
                }
            }
        }
        return null
    }

    /**
     * Checks isReady, then tries show(Activity, HashMap). If that throws for any reason, it tries
     * show(HashMap). An error from the second attempt, or from isReady, reaches the outer catch
     * and falls back to the overlay.
     */
    private fun showGreywhaleAd(
        rewardCls: Class<*>,
        rewardInstanceRef: Ref.ObjectRef<Any?>,
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) {
        try {
            val readyObj = rewardCls.getMethod("isReady").invoke(rewardInstanceRef.element)
            // A null or non-Boolean result counts as ready, so only an explicit false blocks
            // showing.
            val isReady = (readyObj as? Boolean) ?: true
            if (!isReady || activity.isFinishing || activity.isDestroyed) {
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                return
            }
            try {
                rewardCls.getMethod("show", Activity::class.java, HashMap::class.java)
                    .invoke(rewardInstanceRef.element, activity, null)
            } catch (t: Throwable) {
                rewardCls.getMethod("show", HashMap::class.java)
                    .invoke(rewardInstanceRef.element, null as HashMap<*, *>?)
            }
        } catch (t: Throwable) {
            Log.w("ContentAccessAdHelper", "灰鲸激励视频 show 异常", t)
            bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
        }
    }

    /**
     * With the flag set, the value passed to the bridgeQueryBusinessUnlock callback is ignored.
     * The grant check then runs with true and 0, and that check's onComplete ends the flow.
     * Without the flag, a toast is shown and onComplete receives false, no check result and a
     * message.
     */
    private fun verifyRewardThenFinish(
        grayWhaleRewarded: Ref.BooleanRef,
        session: RewardedAccessSession,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int
    ) {
        if (grayWhaleRewarded.element) {
            bridgeQueryBusinessUnlock(session) { _ ->
                bridgeRunGrantCheck(checkReq, true, grantScopeHint, index, 0, onComplete)
            }
        } else {
            ToastUtils.show("需要完整观看视频广告才能解锁观看哦")
            onComplete(false, null, "未完整观看激励视频广告")
        }
    }

    /**
     * Forwards to the overlay. It is used after a Greywhale load or play error and after a Pangle
     * show failure.
     */
    private fun fallbackAfterLoad(
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) {
        bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
    }

    /**
     * Named InvocationHandler for the Pangle interaction listener. It holds one ad's reward flag
     * and forwards each call, including the proxy, method and arguments, through handleSdkCallback
     * to handlePangleRewardEvent.
     */
    private class ApexAdxProxyHandler(
        private val placement: ClientAdPlacement,
        private val checkReq: ContentAccessTargetRequest,
        private val session: RewardedAccessSession,
        private val pangleRewarded: Ref.BooleanRef,
        private val grantScopeHint: String,
        private val index: Int,
        private val onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) : InvocationHandler {
        override fun invoke(p: Any?, m: Method, a: Array<out Any?>?): Any? {
            return handleSdkCallback(placement, checkReq, session, pangleRewarded, grantScopeHint, index, onComplete, p, m, a)
        }
    }

    private fun handleSdkCallback(
        placement: ClientAdPlacement,
        checkReq: ContentAccessTargetRequest,
        session: RewardedAccessSession,
        pangleRewarded: Ref.BooleanRef,
        grantScopeHint: String,
        index: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit,
        p: Any?,
        m: Method,
        a: Array<out Any?>?
    ): Any? {
        // Adds no logic of its own. The proxy argument p is passed along and is not used
        // downstream.
        return handlePangleRewardEvent(placement, checkReq, session, pangleRewarded, grantScopeHint, index, onComplete, p, m, a)
    }

    /**
     * onError reports the failure and falls back on the main handler, and onRewardVideoAdLoad
     * wires up and shows the ad; other names are ignored. Exceptions thrown here propagate out of
     * the proxy call to the SDK caller, not to the loader's catch.
     */
    private fun handlePangleLoadEvent(
        placement: ClientAdPlacement,
        checkReq: ContentAccessTargetRequest,
        session: RewardedAccessSession,
        activity: Activity,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit,
        method: Method,
        args: Array<out Any?>?
    ): Any? {
        when (method.name) {
            "onError" -> {
                // Arguments 0 and 1 are logged as they come and are not interpreted.
                Log.w("ContentAccessAdHelper", "Pangle 激励视频错误: ${args?.getOrNull(0)} ${args?.getOrNull(1)}")
                reportAdEvent2(placement.readCode(), "load_failed", checkReq.contentIdValue, session.businessNoValue)
                getMainHandler().post {
                    fallbackAfterError(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                }
            }

            "onRewardVideoAdLoad" -> {
                val ad = args?.getOrNull(0)
                // A null ad or a dead activity is reported as load_failed. The overlay is posted
                // to the main handler, and the method returns before any listener is built.
                if (ad == null || activity.isFinishing || activity.isDestroyed) {
                    reportAdEvent2(placement.readCode(), "load_failed", checkReq.contentIdValue, session.businessNoValue)
                    getMainHandler().post {
                        bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                    }
                    return null
                }

                // A fresh flag for each loaded ad, shared only with this ad's interaction handler.
                val pangleVerified = Ref.BooleanRef()
                val interactionCls = Class.forName("com.bytedance.sdk.openadsdk.TTRewardVideoAd\$RewardAdInteractionListener")
                val handler = ApexAdxProxyHandler(placement, checkReq, session, pangleVerified, grantScopeHint, index, onComplete)
                val interactionListener = Proxy.newProxyInstance(
                    interactionCls.classLoader,
                    arrayOf(interactionCls),
                    handler
                )

                // The listener is attached before the show is posted, so reward and close
                // callbacks from that show reach the handler.
                ad.javaClass.getMethod("setRewardAdInteractionListener", interactionCls).invoke(ad, interactionListener)

                getMainHandler().post {
                    showPangleAd(ad, activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                }
            }
        }
        return null
    }

    /**
     * Forwards to the overlay after a Pangle onError, and runs on the main handler.
     */
    private fun fallbackAfterError(
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) {
        bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
    }

    /**
     * Any failure from showRewardVideoAd, including a missing method, is logged and falls back
     * through fallbackAfterLoad.
     */
    private fun showPangleAd(
        ad: Any,
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) {
        try {
            ad.javaClass.getMethod("showRewardVideoAd", Activity::class.java).invoke(ad, activity)
        } catch (t: Throwable) {
            Log.e("ContentAccessAdHelper", "showRewardVideoAd failed", t)
            fallbackAfterLoad(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
        }
    }

    /**
     * Handles the interaction callbacks of one ad: clicks, impressions and video errors are
     * reported, reward callbacks set the flag, and onAdClose settles the outcome.
     */
    private fun handlePangleRewardEvent(
        placement: ClientAdPlacement,
        checkReq: ContentAccessTargetRequest,
        session: RewardedAccessSession,
        pangleRewarded: Ref.BooleanRef,
        grantScopeHint: String,
        index: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit,
        p: Any?,
        m: Method,
        a: Array<out Any?>?
    ): Any? {
        when (m.name) {
            "onAdVideoBarClick" -> reportAdEvent2(placement.readCode(), "click", checkReq.contentIdValue, session.businessNoValue)
            "onAdShow" -> reportAdEvent2(placement.readCode(), "impression", checkReq.contentIdValue, session.businessNoValue)
            "onRewardArrived", "onRewardVerify" -> {
                // For example, a first argument of true sets the flag, while false, null or a
                // non-Boolean leaves it unchanged. A later true from either reward callback
                // therefore still counts.
                if (a?.getOrNull(0) == true) {
                    pangleRewarded.element = true
                }
            }
            "onVideoError" -> reportAdEvent2(placement.readCode(), "load_failed", checkReq.contentIdValue, session.businessNoValue)
            "onAdClose" -> {
                // Unlike the Greywhale close, this runs on the SDK's calling thread without a
                // post. The no-reward case still runs the grant check, passing false, instead of
                // showing a toast.
                if (pangleRewarded.element) {
                    bridgeQueryBusinessUnlock(session) { _ ->
                        bridgeRunGrantCheck(checkReq, true, grantScopeHint, index, 0, onComplete)
                    }
                } else {
                    bridgeRunGrantCheck(checkReq, false, grantScopeHint, index, 0, onComplete)
                }
            }
        }
        return null
    }
}
