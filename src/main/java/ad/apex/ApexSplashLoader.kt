/*
 * Loads and shows a splash ad into a given container through an ad SDK reached only by reflection,
 * and reports one Boolean to onFinish. The loader is itself a (Boolean) -> Unit, so invoke hands
 * the flag straight to loadApexSplash. A dynamic proxy stands in for the SDK's listener interface
 * and switches on the called method's name. It logs exposure, click and close through reportEvent
 * and feeds close and failure into a single guarded finish. Any reflection error, such as a
 * missing class or constructor, ends the attempt with false.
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

class ApexSplashLoader(
    val onFinish: (Boolean) -> Unit,
    val placement: ClientAdPlacement,
    val activity: Activity,
    val container: ViewGroup
) : (Boolean) -> Unit {
    override fun invoke(sdkInitialized: Boolean) {
        loadApexSplash(sdkInitialized)
    }

    fun loadApexSplash(sdkInitialized: Boolean) {
                      // With sdkInitialized false nothing is loaded, and false is reported at once
                      // on the caller's thread rather than posted.
                      if (!sdkInitialized) {
                        onFinish(false)
                        return
                    }
                    try {
                        val reqCls = Class.forName("com.apex.adx.req.ApexAdxSplashRequest")
                        val reqCtor = reqCls.getConstructor(String::class.java, String::class.java, Map::class.java)
                        // The constructor takes the ad unit id, an empty string and a null map;
                        // the signature must match exactly or getConstructor throws and the catch
                        // reports false.
                        val request = reqCtor.newInstance(placement.readAdUnitId(), "", null)

                        val listenerCls = Class.forName("com.apex.adx.listener.ApexAdxSplashListener")
                        val splashCls = Class.forName("com.apex.adx.ApexAdxSplash")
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
                                    Log.w("UnifiedAdManager", "ApexAdX 开屏加载/展示失败: ${args?.getOrNull(0)}")
                                    // A failure after the ad was already presented still reports
                                    // true: failing before onSplashAdSuccessPresent gives false,
                                    // failing after it gives true.
                                    finishOnce(adPresented.element)
                                }
                            }
                            null
                        }

                        val splashInstance = ctor.newInstance(activity, request, proxy)
                        splashCls.getMethod("loadAndShow", ViewGroup::class.java).invoke(splashInstance, container)
                    } catch (e: Throwable) {
                        Log.e("UnifiedAdManager", "ApexAdX 开屏广告反射异常", e)
                        onFinish(false)
                    }
    }
}
