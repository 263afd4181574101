/*
 * Loads an ApexAdX banner into a container by finding the SDK's request, listener and banner
 * classes by name at runtime and calling them reflectively. Invoking the loader with the SDK's
 * init state either starts the load or falls back at once. SDK callbacks arrive through a dynamic
 * proxy listener and drive showing, event reporting and dismissal, with view work posted to
 * UnifiedAdManager.mainHandler. Any failure falls back to the placement's direct material, or
 * hides the container when there is none.
 */
package ad.apex

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.ads.ClientAdPlacement
import kotlin.jvm.internal.Ref

/**
 * ApexAdX Banner (横幅) 反射加载器
 *
 * 负责 ApexAdxBannerRequest → ApexAdxBanner → showBannerAd 反射链。
 */
internal class ApexBannerLoader(
    private val placement: ClientAdPlacement,
    private val activity: Activity,
    private val container: ViewGroup,
    private val onFinish: (() -> Unit)?,
) : (Boolean) -> Unit {

    override fun invoke(sdkInitialized: Boolean) {
        loadApexBanner(sdkInitialized)
    }

    private fun loadApexBanner(sdkInitialized: Boolean) {
        // Without an initialized SDK no reflection is attempted: a null or blank materialUrl hides
        // the container, otherwise the direct banner path takes over with the same onFinish.
        if (!sdkInitialized) {
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
            return
        }
        // Any step below can throw, including ClassNotFoundException when an SDK class is absent,
        // and every such failure gets the same fallback in the catch.
        try {
            val requestClass = Class.forName("com.apex.adx.req.ApexAdxBannerRequest")
            val requestObj = requestClass.getConstructor(String::class.java, String::class.java, Map::class.java)
                .newInstance(placement.readAdUnitId(), "", null)

            val listenerIface = Class.forName("com.apex.adx.listener.ApexAdxBannerListener")
            val bannerClass = Class.forName("com.apex.adx.ApexAdxBanner")
            // Holder shared with the proxy handler: the listener must exist before the banner is
            // constructed, so the banner reference is filled in afterwards and read when callbacks
            // arrive.
            val bannerInstance = Ref.ObjectRef<Any?>()

            // Every listener method is routed by name to handleApexBannerEvent and returns null,
            // so unrecognised callbacks are ignored.
            val listener = java.lang.reflect.Proxy.newProxyInstance(listenerIface.classLoader, arrayOf(listenerIface)) { _, method, _ ->
                handleApexBannerEvent(placement, activity, bannerInstance, bannerClass, container, onFinish, method)
                null
            }

            val banner = bannerClass.getConstructor(Activity::class.java, listenerIface).newInstance(activity, listener)
            // Set before loadBannerAd so a load-success callback finds a non-null banner to show.
            bannerInstance.element = banner
            bannerClass.getMethod("loadBannerAd", requestClass).invoke(bannerInstance.element, requestObj)
        } catch (e: Throwable) {
            Log.e("UnifiedAdManager", "ApexAdX Banner 反射异常", e)
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
        }
    }

    private companion object {
        fun handleApexBannerEvent(
            placement: ClientAdPlacement, activity: Activity,
            bannerInstance: Ref.ObjectRef<Any?>, bannerClass: Class<*>,
            container: ViewGroup, onFinish: (() -> Unit)?, method: java.lang.reflect.Method,
        ) {
            // Load results and close change views and are posted to mainHandler; shown and clicked
            // only report events.
            when (method.name) {
                "onLoadSuccess" -> {
                    UnifiedAdManager.mainHandler.post {
                        showBannerAd(activity, bannerInstance, bannerClass, container)
                    }
                }
                "onLoadError", "onAutoRefreshFail" -> UnifiedAdManager.mainHandler.post {
                    fallbackBanner(placement, activity, container, onFinish)
                }
                "onShown" -> {
                    // Exposure is reported only once the SDK says the banner was shown, not on
                    // load success.
                    UnifiedAdManager.dispatchRecordImpression(placement.readCode())
                    UnifiedAdManager.reportEvent(placement.readCode(), "exposure")
                }
                "onClosed" -> {
                    UnifiedAdManager.reportEvent(placement.readCode(), "close")
                    // Close reports first, then clears and hides the container and calls onFinish,
                    // the only place this loader calls onFinish itself.
                    UnifiedAdManager.mainHandler.post { dismissBanner(container, onFinish) }
                }
                "onClicked" -> UnifiedAdManager.reportEvent(placement.readCode(), "click")
            }
        }

        fun showBannerAd(activity: Activity, bannerInstance: Ref.ObjectRef<Any?>, bannerClass: Class<*>, container: ViewGroup) {
            try {
                // Showing is skipped for a finishing or destroyed activity; a show exception is
                // logged and swallowed, and the container becomes visible only after showBannerAd
                // returns normally.
                if (!activity.isFinishing && !activity.isDestroyed && bannerInstance.element != null) {
                    bannerClass.getMethod("showBannerAd", ViewGroup::class.java)
                        .invoke(bannerInstance.element, container)
                    container.visibility = View.VISIBLE
                }
            } catch (e: Throwable) {
                Log.e("UnifiedAdManager", "ApexAdX Banner showBannerAd 异常", e)
            }
        }

        fun dismissBanner(container: ViewGroup, onFinish: (() -> Unit)?) {
            container.removeAllViews()
            container.visibility = View.GONE
            onFinish?.invoke()
        }

        /**
         * With no direct material the container is just hidden and onFinish is not called here.
         */
        fun fallbackBanner(placement: ClientAdPlacement, activity: Activity, container: ViewGroup, onFinish: (() -> Unit)?) {
            if (placement.materialUrl.isNullOrBlank()) container.visibility = View.GONE
            else UnifiedAdManager.dispatchDirectBanner(activity, container, placement, onFinish)
        }
    }
}
