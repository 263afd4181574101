/*
 * Loads an interstitial ad from an SDK reached by reflection and shows it on the activity once
 * loading succeeds, calling onFinish when it closes. The listener proxy is created before the ad
 * object, so the ad is kept in adRef and read back when the load-success callback fires. Exposure,
 * click and close are logged through reportEvent. Load and play errors, like any reflection
 * failure, fall back to dispatchDirectFullscreen when materialUrl is non-blank.
 */
package ad.apex

import ad.apex.UnifiedAdManager.mainHandler
import ad.apex.UnifiedAdManager.dispatchRecordImpression
import ad.apex.UnifiedAdManager.reportEvent
import ad.apex.UnifiedAdManager.dispatchDirectFullscreen
import ad.apex.UnifiedAdManager.dispatchInvokeShow
import android.app.Activity
import android.util.Log
import app.ads.ClientAdPlacement
import java.lang.reflect.Proxy
import kotlin.jvm.internal.Ref

class HjInterstitialLoader(
    val placement: ClientAdPlacement,
    val activity: Activity,
    val onFinish: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(sdkInitialized: Boolean) {
        loadHjInterstitial(sdkInitialized)
    }

    fun loadHjInterstitial(sdkInitialized: Boolean) {
                      if (!sdkInitialized) {
                        // With sdkInitialized false no ad is requested; a non-blank materialUrl sends
                        // the placement to dispatchDirectFullscreen, otherwise onFinish runs
                        // immediately.
                        if (placement.materialUrl.isNotBlank()) {
                            dispatchDirectFullscreen(activity, placement, onFinish)
                        } else {
                            onFinish()
                        }
                        return
                    }
                    try {
                        val requestCls = Class.forName("com.hzhj.openads.req.HJInterstitialAdRequest")
                        val request = requestCls.getConstructor(String::class.java, String::class.java, Map::class.java)
                            .newInstance(placement.readAdUnitId(), "", null)
                        val listenerCls = Class.forName("com.hzhj.openads.listener.HJOnAdsSdkInterstitialListener")
                        val adRef = Ref.ObjectRef<Any?>()
                        val listener = Proxy.newProxyInstance(listenerCls.classLoader, arrayOf(listenerCls)) { _, method, _ ->
                            when (method.name) {
                                "onInterstitialAdLoadSuccess" -> {
                                    Log.d("UnifiedAdManager", "灰鲸全屏/插屏广告加载成功，准备展示")
                                    mainHandler.post {
                                        // The show is posted, then skipped if the activity is
                                        // finishing or destroyed or adRef was never set; in that
                                        // case nothing here calls onFinish.
                                        if (!activity.isFinishing && !activity.isDestroyed && adRef.element != null) {
                                            dispatchInvokeShow(adRef.element!!, activity)
                                        }
                                    }
                                }
                                "onInterstitialAdLoadError", "onInterstitialAdPlayError" -> {
                                    Log.w("UnifiedAdManager", "灰鲸广告错误: ${method.name}")
                                    mainHandler.post {
                                        if (placement.materialUrl.isNotBlank()) {
                                            dispatchDirectFullscreen(activity, placement, onFinish)
                                        } else {
                                            onFinish()
                                        }
                                    }
                                }
                                "onInterstitialAdPlayStart" -> {
                                    // Impression and exposure are recorded on play start, not on
                                    // load success.
                                    dispatchRecordImpression(placement.readCode())
                                    reportEvent(placement.readCode(), "exposure")
                                }
                                "onInterstitialAdClicked" -> reportEvent(placement.readCode(), "click")
                                "onInterstitialAdClosed" -> {
                                    reportEvent(placement.readCode(), "close")
                                    mainHandler.post { onFinish() }
                                }
                            }
                            null
                        }
                        val adCls = Class.forName("com.hzhj.openads.HJAdsSdkInterstitial")
                        val ad = adCls.getConstructor(Activity::class.java, requestCls, listenerCls)
                            .newInstance(activity, request, listener)
                        // adRef is set before loadAd, so a success callback that arrives during
                        // loadAd already sees the ad.
                        adRef.element = ad
                        adCls.getMethod("loadAd").invoke(ad)
                    } catch (e: Throwable) {
                        Log.e("UnifiedAdManager", "灰鲸全屏广告反射异常", e)
                        // A reflection failure uses the same fallback, called directly rather than
                        // posted.
                        if (placement.materialUrl.isNotBlank()) {
                            dispatchDirectFullscreen(activity, placement, onFinish)
                        } else {
                            onFinish()
                        }
                    }
    }
}
