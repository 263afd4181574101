/*
 * Starts and queries an optional ad SDK only through reflection, so the app runs whether or not
 * the SDK classes are present. initialize checks the app ID, skips work when the same ID is
 * already set up, then tries the listener-based SDK overload and falls back to the plain one. Both
 * paths record the app ID and the shared initialized flag, then switch on the privacy settings.
 * isInitialized and runAfterInit ask the SDK directly where they can, and fall back to the flag or
 * to posting straight to the main thread.
 */
package ad.apex

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ads.ClientAdPlacement
import java.lang.reflect.Proxy
import kotlin.jvm.JvmStatic

object ApexAdxBootstrap {
    private const val LOG_TAG = "ApexAdxSdkBootstrap"
    private const val APEX_CLASS_NAME = "com.apex.adx.ApexAdx"
    private const val LISTENER_CLASS_NAME = "com.apex.adx.listener.ApexAdxInitListener"

    /**
     * Set only after a successful start and read across threads; it stands in for the SDK's own
     * state whenever that cannot be queried.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var appId: String? = null

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun isSdkPresent(): Boolean = try {
        Class.forName(APEX_CLASS_NAME)
        true
    } catch (_: ClassNotFoundException) {
        false
    }

    @JvmStatic
    fun isInitialized(): Boolean {
        if (!isSdkPresent()) return false
        return try {
            val clazz = Class.forName(APEX_CLASS_NAME)
            val instance = clazz.getMethod("getInstance").invoke(null) ?: return false
            // The SDK's isInit answer wins; a non-Boolean result or any reflection failure falls
            // back to the local flag, and a null instance means not initialized.
            clazz.getMethod("isInit").invoke(instance) as? Boolean ?: initialized
        } catch (_: Throwable) {
            initialized
        }
    }

    @JvmStatic
    fun initialize(context: Context, placement: ClientAdPlacement, onResult: (Boolean) -> Unit) {
        // For example "  abc " becomes "abc", so a repeat call with the padded ID still hits the
        // early return below.
        val trimmedAppId = placement.readAppId().trim()
        if (trimmedAppId.isBlank()) {
            Log.w(LOG_TAG, "ApexAdX 初始化失败：缺少 App ID")
            onResult(false)
            return
        }
        // The same ID is already up, so success is reported without calling the SDK again; a
        // different ID goes on to reinitialize.
        if (initialized && appId == trimmedAppId) {
            onResult(true)
            return
        }
        if (!isSdkPresent()) {
            Log.i(LOG_TAG, "ApexAdX SDK 类库($APEX_CLASS_NAME)未引入 libs/ad_sdk，待放入 AAR 后即可激活全功能")
            onResult(false)
            return
        }

        try {
            val clazz = Class.forName(APEX_CLASS_NAME)
            val instance = clazz.getMethod("getInstance").invoke(null) ?: run {
                onResult(false)
                return
            }
            runCatching {
                clazz.getMethod("setDebugEnabled", Boolean::class.javaPrimitiveType).invoke(instance, false)
            }

            // Try the overload that reports the result through a reflective listener proxy;
            // if that fails, the plain overload below is used instead.
            val listenerOverloadInvoked = runCatching {
                val callbackClass = Class.forName(LISTENER_CLASS_NAME)
                val callback = Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) { _, method, args ->
                    when (method.name) {
                        "onInitSuccess" -> {
                            Log.i(LOG_TAG, "ApexAdX 聚合 SDK 初始化成功回调，AppId: $trimmedAppId")
                            appId = trimmedAppId
                            initialized = true
                            applyPrivacySettings(clazz, instance)
                            // The SDK calls the listener itself, so the result is posted to the
                            // main thread, possibly after initialize has returned.
                            mainHandler.post { onResult(true) }
                        }
                        "onInitFailed" -> {
                            // Arguments are read by position as code then message; missing ones
                            // are logged as null.
                            val code = args?.getOrNull(0)
                            val message = args?.getOrNull(1)
                            Log.w(LOG_TAG, "ApexAdX 聚合 SDK 初始化失败：$code - $message")
                            mainHandler.post { onResult(false) }
                        }
                    }
                    null
                }

                clazz.getMethod(
                    "initialize",
                    Context::class.java,
                    String::class.java,
                    callbackClass,
                ).invoke(instance, context, trimmedAppId, callback)
                // true here only means the listener overload was invoked without throwing; the
                // real outcome arrives later through the proxy.
                true
            }.getOrDefault(false)

            if (!listenerOverloadInvoked) {
                clazz.getMethod("initialize", Context::class.java, String::class.java)
                    .invoke(instance, context, trimmedAppId)
                appId = trimmedAppId
                initialized = true
                applyPrivacySettings(clazz, instance)
                Log.i(LOG_TAG, "ApexAdX 广告 SDK 快速初始化完成，AppId: $trimmedAppId")
                // Unlike the listener path, this result is delivered synchronously on the caller's
                // thread.
                onResult(true)
            }
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "ApexAdX 广告 SDK 初始化异常", e)
            onResult(false)
        }
    }

    @JvmStatic
    fun runAfterInit(action: () -> Unit) {
        if (!isSdkPresent()) {
            mainHandler.post { action() }
            return
        }
        try {
            val clazz = Class.forName(APEX_CLASS_NAME)
            val instance = clazz.getMethod("getInstance").invoke(null) ?: run {
                mainHandler.post { action() }
                return
            }
            // The SDK decides when the Runnable runs, and the Runnable only re-posts the action,
            // so the action always executes on the main thread.
            clazz.getMethod("runAfterInit", Runnable::class.java).invoke(
                instance,
                Runnable { mainHandler.post(action) },
            )
        } catch (_: Throwable) {
            // If the SDK's runAfterInit is missing or throws, the action still runs instead of
            // being lost.
            mainHandler.post { action() }
        }
    }

    private fun applyPrivacySettings(apexClass: Class<*>, instance: Any) {
        // Each setter is wrapped on its own so that a missing one does not stop the other.
        runCatching {
            apexClass.getMethod("setAdultContentEnabled", Boolean::class.javaPrimitiveType)
                .invoke(instance, true)
        }
        runCatching {
            apexClass.getMethod("setPersonalizedAdvertisingEnabled", Boolean::class.javaPrimitiveType)
                .invoke(instance, true)
        }
    }
}
