/*
 * Loads a HJ OpenAds banner into a container by finding the SDK's request, listener and banner
 * classes by name at runtime and calling them reflectively. Invoking the loader with the SDK's
 * init state either builds a request for the placement's ad unit and starts the load, or falls
 * back at once. A dynamic proxy listener turns SDK callbacks into showing, exposure, click and
 * close reports, and dismissal, with view work posted to UnifiedAdManager.mainHandler. Failures
 * fall back to the placement's direct material, or hide the container when there is none.
 */
package ad.apex

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.ads.ClientAdPlacement
import kotlin.jvm.internal.Ref

/**
 * 灰鲸 (HJ) OpenAds Banner (横幅) 反射加载器
 *
 * 负责 HJBannerAdRequest → HJAdsSdkBanner → showAd 反射链。
 */
internal class HjBannerLoader(
    private val placement: ClientAdPlacement,
    private val activity: Activity,
    private val container: ViewGroup,
    private val onFinish: (() -> Unit)?,
) : (Boolean) -> Unit {

    override fun invoke(sdkInitialized: Boolean) {
        loadHjBanner(sdkInitialized)
    }

    private fun loadHjBanner(sdkInitialized: Boolean) {
        // Without an initialized SDK no reflection happens: a null or blank materialUrl hides the
        // container, otherwise the direct banner path runs with the same onFinish.
        if (!sdkInitialized) {
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
            return
        }
        // Any lookup or reflective call below may throw, for example when an SDK class is absent,
        // and the catch applies the same fallback.
        try {
            val requestClass = Class.forName("com.hzhj.openads.req.HJBannerAdRequest")
            val requestObj = requestClass.getConstructor(String::class.java, String::class.java, Map::class.java)
                .newInstance(placement.readAdUnitId(), "", null)

            val listenerIface = Class.forName("com.hzhj.openads.listener.HJOnAdsSdkBannerListener")
            val bannerClass = Class.forName("com.hzhj.openads.HJAdsSdkBanner")
            // Holder read by the proxy handler, because the listener is created before the banner
            // it reports for; it is filled in right after construction.
            val bannerInstance = Ref.ObjectRef<Any?>()

            // All listener methods go by name to handleHjBannerEvent and return null, so unknown
            // callbacks do nothing.
            val listener = java.lang.reflect.Proxy.newProxyInstance(listenerIface.classLoader, arrayOf(listenerIface)) { _, method, _ ->
                handleHjBannerEvent(placement, activity, bannerInstance, bannerClass, container, onFinish, method)
                null
            }

            val banner = bannerClass.getConstructor(Activity::class.java, listenerIface).newInstance(activity, listener)
            bannerInstance.element = banner
            // The banner is stored before loadAd so a load-success callback can find it.
            bannerClass.getMethod("loadAd", requestClass).invoke(bannerInstance.element, requestObj)
        } catch (e: Throwable) {
            Log.e("UnifiedAdManager", "灰鲸 Banner 反射异常", e)
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
        }
    }

    private companion object {
        fun handleHjBannerEvent(
            placement: ClientAdPlacement, activity: Activity,
            bannerInstance: Ref.ObjectRef<Any?>, bannerClass: Class<*>,
            container: ViewGroup, onFinish: (() -> Unit)?, method: java.lang.reflect.Method,
        ) {
            when (method.name) {
                "onAdLoadSuccess" -> {
                    UnifiedAdManager.mainHandler.post {
                        showHjBanner(placement, activity, bannerInstance, bannerClass, container, onFinish)
                    }
                }
                "onAdLoadError", "onAdAutoRefreshFail" -> UnifiedAdManager.mainHandler.post {
                    fallbackBanner(placement, activity, container, onFinish)
                }
                "onAdShown" -> {
                    // Impression and exposure are recorded only when the SDK reports the banner
                    // shown.
                    UnifiedAdManager.dispatchRecordImpression(placement.readCode())
                    UnifiedAdManager.reportEvent(placement.readCode(), "exposure")
                }
                "onAdClosed" -> {
                    UnifiedAdManager.reportEvent(placement.readCode(), "close")
                    // Close reports before dismissing; dismissal clears and hides the container
                    // and then calls onFinish.
                    UnifiedAdManager.mainHandler.post { dismissBanner(container, onFinish) }
                }
                "onAdClicked" -> UnifiedAdManager.reportEvent(placement.readCode(), "click")
            }
        }

        fun showHjBanner(placement: ClientAdPlacement, activity: Activity, bannerInstance: Ref.ObjectRef<Any?>, bannerClass: Class<*>, container: ViewGroup, onFinish: (() -> Unit)?) {
            try {
                // A finishing or destroyed activity or missing banner skips showing; a show
                // exception is logged and falls back like a load error, and visibility is set only
                // after showAd returns.
                if (!activity.isFinishing && !activity.isDestroyed && bannerInstance.element != null) {
                    bannerClass.getMethod("showAd", ViewGroup::class.java)
                        .invoke(bannerInstance.element, container)
                    container.visibility = View.VISIBLE
                }
            } catch (e: Throwable) {
                Log.e("UnifiedAdManager", "灰鲸 Banner showAd 异常", e)
                fallbackBanner(placement, activity, container, onFinish)
            }
        }

        fun dismissBanner(container: ViewGroup, onFinish: (() -> Unit)?) {
            container.removeAllViews()
            container.visibility = View.GONE
            onFinish?.invoke()
        }

        /**
         * A null or blank materialUrl only hides the container, without calling onFinish.
         */
        fun fallbackBanner(placement: ClientAdPlacement, activity: Activity, container: ViewGroup, onFinish: (() -> Unit)?) {
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
        }
    }
}
