/*
 * Loads a CSJ (TTAd) express banner into a container through reflective calls on SDK classes found
 * by name at runtime. The loader gets the SDK's ad manager, creates an ad-native object for the
 * activity, builds an ad slot, and requests a banner with a proxy listener. When ads arrive, the
 * first one gets a second proxy listener for render events and is rendered; a successful render
 * attaches its view, while errors at any stage fall back to the placement's direct material or
 * hide the container. View changes are posted to UnifiedAdManager.mainHandler.
 */
package ad.apex

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.ads.ClientAdPlacement

/**
 * 穿山甲 (CSJ/TTAd) Banner (横幅) 反射加载器
 *
 * 负责 TTAdSdk → createAdNative → AdSlot.Builder → loadBannerExpressAd 反射链。
 */
internal class CsjBannerLoader(
    private val placement: ClientAdPlacement,
    private val activity: Activity,
    private val container: ViewGroup,
    private val onFinish: (() -> Unit)?,
) : (Boolean) -> Unit {

    override fun invoke(sdkInitialized: Boolean) {
        loadCsjBanner(sdkInitialized)
    }

    private fun loadCsjBanner(sdkInitialized: Boolean) {
        // Without an initialized SDK, a null or blank materialUrl hides the container, otherwise
        // the direct banner path runs with the same onFinish.
        if (!sdkInitialized) {
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
            return
        }
        // Class lookups and reflective calls here can throw, for example when an SDK class is
        // absent; every failure reaches the catch and gets the same fallback.
        try {
            // getAdManager is static, so it is invoked with a null receiver.
            val adManager = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk").getMethod("getAdManager").invoke(null)
            val adNative = adManager.javaClass.getMethod("createAdNative", Activity::class.java).invoke(adManager, activity)

            // AdSlot
            val builderClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot\$Builder")
            // Each builder setter is invoked on the object the previous call returned, so every
            // step relies on that return value being a builder instance.
            val builder = builderClass.newInstance()
            // The slot carries the placement's ad unit id, deep-link support switched on and an
            // accepted image size of 600 by 150.
            val withCodeId = builderClass.getMethod("setCodeId", String::class.java).invoke(builder, placement.readAdUnitId())
            val withDeepLink = builderClass.getMethod("setSupportDeepLink", Boolean::class.javaPrimitiveType).invoke(withCodeId, true)
            val withSize = builderClass.getMethod("setImageAcceptedSize", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType).invoke(withDeepLink, 600, 150)
            val slot = builderClass.getMethod("build").invoke(withSize)

            // Banner listener
            val bannerListenerIface = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative\$NativeExpressAdListener")
            // Every load callback is routed by name to handleCsjBannerEvent; the handler returns
            // null.
            val bannerListener = java.lang.reflect.Proxy.newProxyInstance(bannerListenerIface.classLoader, arrayOf(bannerListenerIface)) { _, method, args ->
                handleCsjBannerEvent(placement, activity, container, onFinish, method, args)
                null
            }

            adNative.javaClass.getMethod("loadBannerExpressAd", slot.javaClass, bannerListenerIface)
                .invoke(adNative, slot, bannerListener)
        } catch (e: Throwable) {
            Log.e("UnifiedAdManager", "CSJ Banner 异常", e)
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
        }
    }

    private companion object {
        fun handleCsjBannerEvent(
            placement: ClientAdPlacement, activity: Activity,
            container: ViewGroup, onFinish: (() -> Unit)?,
            method: java.lang.reflect.Method, args: Array<Any?>?,
        ) {
            when (method.name) {
                "onError" -> {
                    // getOrNull keeps logging safe when args is null or has fewer than two
                    // entries.
                    Log.w("UnifiedAdManager", "CSJ Banner 加载失败: ${args?.getOrNull(0)} ${args?.getOrNull(1)}")
                    UnifiedAdManager.mainHandler.post { fallbackBanner(placement, activity, container, onFinish) }
                }
                "onNativeExpressAdLoad" -> {
                    // Only the first ad of the delivered list is used; a null, non-list or empty
                    // value goes to the fallback instead.
                    val ads = args?.getOrNull(0) as? List<*>
                    val ad = ads?.firstOrNull()
                    if (ad != null) try {
                        // 注册渲染监听 + 调用 render
                        val renderListenerIface = Class.forName("com.bytedance.sdk.openadsdk.TTNativeExpressAd\$ExpressAdInteractionListener")
                        val renderListener = java.lang.reflect.Proxy.newProxyInstance(renderListenerIface.classLoader, arrayOf(renderListenerIface)) { _, rMethod, rArgs ->
                            handleCsjRenderEvent(placement, activity, container, onFinish, ad, rMethod, rArgs)
                            null
                        }
                        // The render listener is set before render() so render success or failure
                        // is delivered to it.
                        ad.javaClass.getMethod("setExpressInteractionListener", renderListenerIface).invoke(ad, renderListener)
                        ad.javaClass.getMethod("render").invoke(ad)
                    } catch (_: Throwable) {
                        // A failed lookup or render call falls back as a load error does.
                        UnifiedAdManager.mainHandler.post { fallbackBanner(placement, activity, container, onFinish) }
                    } else {
                        UnifiedAdManager.mainHandler.post { fallbackBannerWith(placement, UnifiedAdManager, activity, container, onFinish) }
                    }
                }
            }
        }

        fun handleCsjRenderEvent(
            placement: ClientAdPlacement, activity: Activity,
            container: ViewGroup, onFinish: (() -> Unit)?,
            ad: Any, method: java.lang.reflect.Method, args: Array<Any?>?,
        ) {
            when (method.name) {
                "onRenderSuccess" -> UnifiedAdManager.mainHandler.post { attachExpressView(ad, container) }
                "onRenderFail" -> UnifiedAdManager.mainHandler.post {
                    fallbackBannerRenderFail(placement, activity, container, onFinish)
                }
                "onAdShow" -> {
                    // Exposure is counted on the ad-show callback, separate from render success.
                    UnifiedAdManager.dispatchRecordImpression(placement.readCode())
                    UnifiedAdManager.reportEvent(placement.readCode(), "exposure")
                }
                "onAdClicked" -> UnifiedAdManager.reportEvent(placement.readCode(), "click")
            }
        }

        fun attachExpressView(ad: Any, container: ViewGroup) {
            try {
                // A null or non-View result leaves the container unchanged; an exception is logged
                // and swallowed.
                val view = ad.javaClass.getMethod("getExpressAdView").invoke(ad) as? View
                if (view != null) {
                    // Old children are removed first so the container holds only the new express
                    // view.
                    container.removeAllViews()
                    container.addView(view)
                    container.visibility = View.VISIBLE
                }
            } catch (e: Throwable) { Log.e("UnifiedAdManager", "getExpressAdView failed", e) }
        }

        fun fallbackBanner(placement: ClientAdPlacement, activity: Activity, container: ViewGroup, onFinish: (() -> Unit)?) {
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
        }

        /**
         * Same rule as fallbackBanner, but the direct banner is dispatched through the manager
         * passed in.
         */
        fun fallbackBannerWith(placement: ClientAdPlacement, manager: UnifiedAdManager, activity: Activity, container: ViewGroup, onFinish: (() -> Unit)?) {
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else manager.dispatchDirectBanner(activity, container, placement, onFinish)
        }

        fun fallbackBannerRenderFail(placement: ClientAdPlacement, activity: Activity, container: ViewGroup, onFinish: (() -> Unit)?) {
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
        }
    }
}
