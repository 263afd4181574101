/*
 * Starts an optional ad SDK entirely through reflection, so the app still compiles and runs when
 * the SDK classes are absent. initialize checks the placement's trimmed app ID, skips the work
 * when that same ID is already initialized, and confirms the SDK class exists. It then sets a few
 * options, registers a dynamic-proxy init listener and calls startWithAppId. The volatile
 * initialized and appId fields are shared between the calling thread and the listener, and results
 * from the listener are posted to the main looper.
 */
package ad.apex

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ads.ClientAdPlacement
import java.lang.reflect.Proxy

object GreywhaleBootstrap {
    const val LOG_TAG = "GreywhaleSdkBootstrap"
    const val SDK_CLASS_NAME = "com.hzhj.openads.HJAdsSdk"
    const val LISTENER_CLASS_NAME = "com.windmill.sdk.WindMillAd\$WindMillAdInitListener"

    @Volatile
    private var initialized = false

    @Volatile
    private var appId: String? = null

    /**
     * Listener callbacks can arrive off the main thread, and posting through this handler delivers
     * their results on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun initialize(context: Context, placement: ClientAdPlacement, onResult: (Boolean) -> Unit) {
        val sdkAppId = placement.readAppId().trim()
        if (sdkAppId.isBlank()) {
            Log.w(LOG_TAG, "灰鲸初始化失败：缺少 App ID")
            onResult(false)
            return
        }

        // A call with a different app ID goes through setup again; only an exact match with the
        // stored trimmed ID returns early.
        if (initialized && appId == sdkAppId) {
            onResult(true)
            return
        }

        if (!isSdkPresent()) {
            Log.i(LOG_TAG, "灰鲸 SDK 类库($SDK_CLASS_NAME)未引入 libs/ad_sdk，待放入 AAR 后即可激活全功能")
            onResult(false)
            return
        }

        try {
            val sdkClass = Class.forName(SDK_CLASS_NAME)
            val sdk = sdkClass.getMethod("sharedAds").invoke(null) ?: run {
                onResult(false)
                return
            }

            // Each option setter has its own try, so a missing or failing method is ignored and
            // the rest of the setup still runs.
            try { sdkClass.getMethod("setAdult", Boolean::class.javaPrimitiveType).invoke(sdk, true) } catch (_: Throwable) {}
            try { sdkClass.getMethod("setPersonalizedAdvertisingOn", Boolean::class.javaPrimitiveType).invoke(sdk, true) } catch (_: Throwable) {}
            try { sdkClass.getMethod("setDebugEnable", Boolean::class.javaPrimitiveType).invoke(sdk, false) } catch (_: Throwable) {}

            // Set once the listener is registered: it then reports the result, and only its success
            // marks the ID initialized.
            var listening = false
            try {
                val listenerClass = Class.forName(LISTENER_CLASS_NAME)
                // The proxy implements the listener interface at runtime, and any method name not
                // matched below falls through and returns null.
                val listener = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, args ->
                    when (method.name) {
                        "onInitSuccess" -> {
                            Log.i(LOG_TAG, "灰鲸广告 SDK 初始化成功，AppId: $sdkAppId")
                            appId = sdkAppId
                            initialized = true
                            mainHandler.post { notifySuccess(onResult) }
                        }
                        "onInitFailed" -> {
                            val code = args?.getOrNull(0)
                            val message = args?.getOrNull(1)
                            Log.w(LOG_TAG, "灰鲸广告 SDK 初始化失败: $code - $message")
                            mainHandler.post { notifyFailure(onResult) }
                        }
                    }
                    null
                }
                // If the listener class or this setter is missing, the surrounding catch swallows
                // the error and startup continues without a listener.
                sdkClass.getMethod("setWindMillAdInitListener", listenerClass).invoke(sdk, listener)
                listening = true
            } catch (_: Throwable) { }

            // A missing method or an exception thrown here jumps to the outer catch, which logs it
            // and reports false.
            sdkClass.getMethod("startWithAppId", Context::class.java, String::class.java).invoke(sdk, context, sdkAppId)
            if (listening) return

            appId = sdkAppId
            initialized = true
            Log.i(LOG_TAG, "灰鲸广告 SDK startWithAppId 完成，AppId: $sdkAppId")
            onResult(true)
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "灰鲸广告 SDK 初始化异常", t)
            onResult(false)
        }
    }

    private fun notifySuccess(onResult: (Boolean) -> Unit) {
        onResult(true)
    }

    private fun notifyFailure(onResult: (Boolean) -> Unit) {
        onResult(false)
    }

    @JvmStatic
    fun isSdkPresent(): Boolean = try {
        Class.forName(SDK_CLASS_NAME)
        true
    } catch (_: ClassNotFoundException) {
        false
    }
}
