/*
 * Runs a splash ad into a container through an SDK loaded by reflection and delivers at most one
 * Boolean to onFinish from the listener path. A dynamic proxy stands in for the SDK's splash
 * listener. Presentation marks adPresented, close and load failure both go through a
 * finished-guarded finishOnce, and clicks are only recorded. invoke forwards its flag to
 * loadHjSplash, and an uninitialized SDK or any reflection error reports false directly.
 */
package ad.apex

import ad.apex.UnifiedAdManager.mainHandler
import ad.apex.UnifiedAdManager.dispatchRecordImpression
import ad.apex.UnifiedAdManager.reportEvent
import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import app.ads.ClientAdPlacement
import java.lang.reflect.Proxy
import kotlin.jvm.internal.Ref

class HjSplashLoader(
    val onFinish: (Boolean) -> Unit,
    val placement: ClientAdPlacement,
    val activity: Activity,
    val container: ViewGroup
) : (Boolean) -> Unit {
    override fun invoke(sdkInitialized: Boolean) {
        loadHjSplash(sdkInitialized)
    }

    fun loadHjSplash(sdkInitialized: Boolean) {
                      if (!sdkInitialized) {
                        onFinish(false)
                        return
                    }
                    try {
                        val reqCls = Class.forName("com.hzhj.openads.req.HJSplashAdRequest")
                        val reqCtor = reqCls.getConstructor(String::class.java, String::class.java, Map::class.java)
                        // The request gets the ad unit id, an empty string and a null map; a
                        // signature mismatch surfaces as an exception caught below.
                        val request = reqCtor.newInstance(placement.readAdUnitId(), "", null)

                        val listenerCls = Class.forName("com.hzhj.openads.listener.HJOnAdsSdkSplashListener")
                        val splashCls = Class.forName("com.hzhj.openads.HJAdsSdkSplash")
                        val ctor = splashCls.getConstructor(Activity::class.java, reqCls, listenerCls)

                        val adPresented = Ref.BooleanRef()
                        val finished = Ref.BooleanRef()
                        // Reports the result only once, on the main thread.
                        val finishOnce = { ok: Boolean ->
                            if (!finished.element) {
                                finished.element = true
                                mainHandler.post { onFinish(ok) }
                            }
                        }

                        val proxy = Proxy.newProxyInstance(listenerCls.classLoader, arrayOf(listenerCls)) { _, method, args ->
                            when (method.name) {
                                "onSplashAdSuccessPresent" -> {
                                    adPresented.element = true
                                    dispatchRecordImpression(placement.readCode())
                                    reportEvent(placement.readCode(), "exposure")
                                }
                                "onSplashClosed" -> {
                                    reportEvent(placement.readCode(), "close")
                                    finishOnce(true)
                                }
                                "onSplashAdClicked" -> reportEvent(placement.readCode(), "click")
                                "onSplashAdFailToLoad" -> {
                                    Log.w("UnifiedAdManager", "灰鲸开屏加载/展示失败: ${args?.getOrNull(0)}")
                                    // The result reflects whether presentation happened: failing
                                    // before onSplashAdSuccessPresent gives false, failing after
                                    // it gives true.
                                    finishOnce(adPresented.element)
                                }
                            }
                            null
                        }

                        val splashInstance = ctor.newInstance(activity, request, proxy)
                        splashCls.getMethod("loadAndShow", ViewGroup::class.java).invoke(splashInstance, container)
                    } catch (e: Throwable) {
                        Log.e("UnifiedAdManager", "灰鲸开屏广告反射异常", e)
                        // This call bypasses finishOnce and mainHandler, reporting false on the
                        // caller's thread.
                        onFinish(false)
                    }
    }
}
