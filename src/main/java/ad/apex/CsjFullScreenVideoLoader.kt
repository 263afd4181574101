/*
 * Loads a full-screen video ad from an SDK reached by reflection and shows it on the given
 * activity, calling onFinish once the ad is closed or cannot be used. The SDK's ad manager creates
 * an ad-native object, an ad slot is built from the placement's ad unit id, and a proxy listener
 * receives the load result. On a successful load a second proxy is attached as the interaction
 * listener before the show call is posted to mainHandler. Whenever loading is skipped, fails or
 * throws and the placement has a non-blank materialUrl, onFinish is handed to
 * dispatchDirectFullscreen instead of being called here.
 */
package ad.apex

import ad.apex.UnifiedAdManager.mainHandler
import ad.apex.UnifiedAdManager.dispatchRecordImpression
import ad.apex.UnifiedAdManager.reportEvent
import ad.apex.UnifiedAdManager.dispatchDirectFullscreen
import android.app.Activity
import android.util.Log
import app.ads.ClientAdPlacement
import java.lang.reflect.Proxy

class CsjFullScreenVideoLoader(
    val placement: ClientAdPlacement,
    val activity: Activity,
    val onFinish: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(sdkInitialized: Boolean) {
        loadCsjFullScreen(sdkInitialized)
    }

    fun loadCsjFullScreen(sdkInitialized: Boolean) {
              if (!sdkInitialized) {
                // With sdkInitialized false the SDK is not touched; a non-blank materialUrl
                // sends the placement to dispatchDirectFullscreen, otherwise onFinish runs at once.
                if (placement.materialUrl.isNotBlank()) {
                    dispatchDirectFullscreen(activity, placement, onFinish)
                } else {
                    onFinish()
                }
                return
            }
            try {
                val sdkCls = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk")
                // getAdManager is static, so it is invoked with a null receiver.
                val adManagerObj = sdkCls.getMethod("getAdManager").invoke(null)
                val adManagerCls = adManagerObj.javaClass
                val adNativeObj = adManagerCls.getMethod("createAdNative", Activity::class.java).invoke(adManagerObj, activity)
                val adNativeCls = adNativeObj.javaClass

                // Each builder call is made on the object returned by the previous one.
                val slotBuilderCls = Class.forName("com.bytedance.sdk.openadsdk.AdSlot\$Builder")
                // Class.newInstance needs a public no-argument constructor on the builder.
                val builder = slotBuilderCls.newInstance()
                val withCodeId = slotBuilderCls.getMethod("setCodeId", String::class.java).invoke(builder, placement.readAdUnitId())
                val withDeepLink = slotBuilderCls.getMethod("setSupportDeepLink", Boolean::class.javaPrimitiveType).invoke(withCodeId, true)
                val withOrientation = slotBuilderCls.getMethod("setOrientation", Int::class.javaPrimitiveType).invoke(withDeepLink, 1)
                val slot = slotBuilderCls.getMethod("build").invoke(withOrientation)

                val listenerCls = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative\$FullScreenVideoAdListener")
                val listener = Proxy.newProxyInstance(listenerCls.classLoader, arrayOf(listenerCls)) { _, method, args ->
                    when (method.name) {
                        "onFullScreenVideoAdLoad" -> {
                            val ad = args?.getOrNull(0)
                            // A null ad or an activity that is finishing or destroyed ends the
                            // flow with a posted onFinish and no materialUrl fallback.
                            if (ad == null || activity.isFinishing || activity.isDestroyed) {
                                mainHandler.post { onFinish() }
                            } else {
                                val interactionCls = Class.forName("com.bytedance.sdk.openadsdk.TTFullScreenVideoAd\$FullScreenVideoAdInteractionListener")
                                val interactionListener = Proxy.newProxyInstance(interactionCls.classLoader, arrayOf(interactionCls)) { _, m, _ ->
                                    when (m.name) {
                                        "onAdShow" -> {
                                            dispatchRecordImpression(placement.readCode())
                                            reportEvent(placement.readCode(), "exposure")
                                        }
                                        "onAdVideoBarClick" -> reportEvent(placement.readCode(), "click")
                                        "onAdClose" -> {
                                            reportEvent(placement.readCode(), "close")
                                            mainHandler.post { onFinish() }
                                        }
                                        "onVideoComplete" -> reportEvent(placement.readCode(), "complete")
                                        "onSkippedVideo" -> reportEvent(placement.readCode(), "skip")
                                    }
                                    null
                                }
                                // The interaction listener is attached before the show call is
                                // posted, so onAdShow and onAdClose reach the proxy.
                                ad.javaClass
                                    .getMethod("setFullScreenVideoAdInteractionListener", interactionCls)
                                    .invoke(ad, interactionListener)
                                mainHandler.post {
                                    try {
                                        ad.javaClass.getMethod("showFullScreenVideoAd", Activity::class.java).invoke(ad, activity)
                                    } catch (e: Throwable) {
                                        Log.e("UnifiedAdManager", "showFullScreenVideoAd failed", e)
                                        // A failed show ends the flow here without the materialUrl
                                        // fallback that load errors get.
                                        onFinish()
                                    }
                                }
                            }
                        }
                        "onError" -> {
                            Log.w("UnifiedAdManager", "CSJ 全屏视频加载失败: ${args?.getOrNull(0)} ${args?.getOrNull(1)}")
                            mainHandler.post {
                                if (placement.materialUrl.isNotBlank()) {
                                    dispatchDirectFullscreen(activity, placement, onFinish)
                                } else {
                                    onFinish()
                                }
                            }
                        }
                    }
                    null
                }
                // The parameter type is taken from the slot's runtime class, so getMethod only
                // finds the method if that class is exactly the declared parameter type.
                adNativeCls.getMethod("loadFullScreenVideoAd", slot.javaClass, listenerCls).invoke(adNativeObj, slot, listener)
            } catch (e: Throwable) {
                Log.e("UnifiedAdManager", "加载 CSJ 全屏视频异常", e)
                // This follows the same fallback rule as the not-initialized path, but it is
                // called directly from the catch instead of through mainHandler.
                if (placement.materialUrl.isNotBlank()) {
                    dispatchDirectFullscreen(activity, placement, onFinish)
                } else {
                    onFinish()
                }
            }
    }
}
