/*
 * Loads and shows an ApexAdX full-screen interstitial through reflective calls on SDK classes
 * found by name at runtime. Invoking the loader with the SDK's init state either starts a load
 * with a request for the placement's ad unit or falls back at once. A dynamic proxy listener
 * receives SDK callbacks: load success shows the ad through UnifiedAdManager.dispatchInvokeShow,
 * play start and clicks are reported, and close reports then calls onFinish. Errors fall back to
 * the placement's direct full-screen material, or call onFinish straight away when there is none.
 */
package ad.apex

import android.app.Activity
import android.util.Log
import app.ads.ClientAdPlacement
import java.lang.reflect.Proxy
import kotlin.jvm.internal.Ref

/**
 * ApexAdX 插屏（全屏）广告反射加载器
 *
 * 负责 ApexAdxInterstitial.loadInterstitialAd 的反射链。
 */
internal class ApexInterstitialLoader(
    private val placement: ClientAdPlacement,
    private val activity: Activity,
    private val onFinish: () -> Unit,
) : (Boolean) -> Unit {

    override fun invoke(sdkInitialized: Boolean) {
        loadApexInterstitial(sdkInitialized)
    }

    private fun loadApexInterstitial(sdkInitialized: Boolean) {
        // Unlike the banner loaders, a null or blank materialUrl calls onFinish directly so the
        // caller is never left waiting; otherwise the direct full-screen path receives onFinish.
        if (!sdkInitialized) {
            if (placement.materialUrl.isNullOrBlank()) onFinish()
            else UnifiedAdManager.dispatchDirectFullscreen(activity, placement, onFinish)
            return
        }
        // Failed class lookups or reflective calls land in the catch with the same fallback.
        try {
            val requestClass = Class.forName("com.apex.adx.req.ApexAdxInterstitialRequest")
            val requestObj = requestClass.getConstructor(String::class.java, String::class.java, Map::class.java)
                .newInstance(placement.readAdUnitId(), "", null)

            val listenerIface = Class.forName("com.apex.adx.listener.ApexAdxInterstitialListener")
            // Holder shared with the proxy handler; it is filled by the constructor call below and
            // read when the load-success callback schedules the show.
            val interstitialInstance = Ref.ObjectRef<Any?>()

            // Callbacks are routed by method name and the handler returns null; unlisted callbacks
            // are ignored.
            val listener = Proxy.newProxyInstance(listenerIface.classLoader, arrayOf(listenerIface)) { _, method, _ ->
                handleApexInterstitialEvent(placement, activity, interstitialInstance, onFinish, method)
                null
            }

            val interstitialClass = Class.forName("com.apex.adx.ApexAdxInterstitial")
            // The constructor takes the activity, the request and the listener together, so the
            // load call needs no arguments.
            interstitialInstance.element = interstitialClass.getConstructor(
                Activity::class.java, requestClass, listenerIface
            ).newInstance(activity, requestObj, listener)
            interstitialClass.getMethod("loadInterstitialAd").invoke(interstitialInstance.element)
        } catch (e: Throwable) {
            Log.e("UnifiedAdManager", "ApexAdX 全屏广告反射异常", e)
            if (placement.materialUrl.isNullOrBlank()) onFinish()
            else UnifiedAdManager.dispatchDirectFullscreen(activity, placement, onFinish)
        }
    }

    private companion object {
        fun handleApexInterstitialEvent(
            placement: ClientAdPlacement, activity: Activity,
            interstitialInstance: Ref.ObjectRef<Any?>,
            onFinish: () -> Unit, method: java.lang.reflect.Method,
        ) {
            when (method.name) {
                "onInterstitialAdLoadSuccess" -> {
                    Log.d("UnifiedAdManager", "ApexAdX 全屏/插屏广告加载成功，准备展示")
                    UnifiedAdManager.mainHandler.post { showInterstitial(activity, interstitialInstance) }
                }
                "onInterstitialAdLoadError", "onInterstitialAdPlayError" -> {
                    Log.w("UnifiedAdManager", "ApexAdX 广告错误: ${method.name}")
                    UnifiedAdManager.mainHandler.post {
                        fallbackInterstitial(placement, activity, onFinish)
                    }
                }
                "onInterstitialAdPlayStart" -> {
                    // Impression and exposure are recorded when playback starts, not when loading
                    // succeeds.
                    UnifiedAdManager.dispatchRecordImpression(placement.readCode())
                    UnifiedAdManager.reportEvent(placement.readCode(), "exposure")
                }
                "onInterstitialAdClicked" -> UnifiedAdManager.reportEvent(placement.readCode(), "click")
                "onInterstitialAdClosed" -> {
                    UnifiedAdManager.reportEvent(placement.readCode(), "close")
                    // onFinish is posted to mainHandler after the close is reported.
                    UnifiedAdManager.mainHandler.post { onFinish() }
                }
            }
        }

        fun showInterstitial(activity: Activity, interstitialInstance: Ref.ObjectRef<Any?>) {
            // Nothing is shown for a finishing or destroyed activity or a null instance, and in
            // that case onFinish is not called here.
            if (!activity.isFinishing && !activity.isDestroyed) {
                interstitialInstance.element?.let { UnifiedAdManager.dispatchInvokeShow(it, activity) }
            }
        }

        fun fallbackInterstitial(placement: ClientAdPlacement, activity: Activity, onFinish: () -> Unit) {
            if (placement.materialUrl.isNullOrBlank()) onFinish()
            else UnifiedAdManager.dispatchDirectFullscreen(activity, placement, onFinish)
        }
    }
}
