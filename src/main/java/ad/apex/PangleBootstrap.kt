/*
 * Initializes a reflectively loaded ad SDK for an Application, but only when both an app ID and an
 * ad unit ID are present. It builds a config through the SDK's builder chain, calls init, and then
 * calls start with a proxy callback whose success records readyAppId. A later call with the same
 * app ID, while the SDK reports ready, returns true at once. Any reflective failure is logged and
 * reported as false.
 */
package ad.apex

import android.app.Application
import android.content.Context
import android.util.Log
import app.ads.ClientAdPlacement

object PangleBootstrap {
    const val LOG_TAG = "PangleSdkBootstrap"

    @Volatile
    private var readyAppId: String? = null

    private object NoOpBooleanCallback : (Boolean) -> Unit {
        override fun invoke(value: Boolean) = Unit
    }

    @JvmStatic
    fun initialize(application: Application, placement: ClientAdPlacement, onReady: (Boolean) -> Unit = NoOpBooleanCallback) {
        if (!isSdkPresent() || placement.readAppId().isBlank() || placement.readAdUnitId().isBlank()) {
            onReady(false)
            return
        }

        runCatching {
            val adSdkClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk")
            val isReadyMethod = adSdkClass.getMethod("isSdkReady")
            // Both checks are needed because a matching stored app ID alone does not prove the SDK
            // is still ready. Comparing with true treats a null or non-Boolean return as not
            // ready.
            val sdkReady = readyAppId == placement.readAppId() && isReadyMethod.invoke(null) == true
            if (sdkReady) {
                onReady(true)
                return@runCatching
            }

            val configBuilderClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdConfig\$Builder")
            val configBuilder = configBuilderClass.newInstance()
            val appName = application.applicationInfo
                .loadLabel(application.packageManager)
                .toString()
            // Each builder method's return value becomes the receiver of the next call, following
            // the fluent chain.
            val builderWithAppId = configBuilderClass.getMethod("appId", String::class.java)
                .invoke(configBuilder, placement.readAppId())
            val builderWithName = configBuilderClass.getMethod("appName", String::class.java)
                .invoke(builderWithAppId, appName)
            val builderWithProcess = configBuilderClass.getMethod("supportMultiProcess", Boolean::class.javaPrimitiveType)
                .invoke(builderWithName, false)
            val adConfig = configBuilderClass.getMethod("build").invoke(builderWithProcess)

            val adConfigClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdConfig")
            adSdkClass.getMethod("init", Context::class.java, adConfigClass)
                .invoke(null, application, adConfig)

            val callbackClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk\$Callback")
            val callback = java.lang.reflect.Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass)
            ) { _, method, args ->
                when (method.name) {
                    "success" -> {
                        readyAppId = placement.readAppId()
                        onReady(true)
                    }
                    "fail" -> {
                        Log.w(LOG_TAG, "Pangle start failed: ${args?.getOrNull(0)} ${args?.getOrNull(1)}")
                        onReady(false)
                    }
                }
                null
            }
            // Readiness is reported from the proxy callback, not here, so onReady fires when start
            // reports success or fail.
            adSdkClass.getMethod("start", callbackClass).invoke(null, callback)
        }.onFailure { throwable ->
            Log.w(LOG_TAG, "Pangle init failed", throwable)
            onReady(false)
        }
    }

    @JvmStatic
    fun isSdkPresent(): Boolean = runCatching {
        Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk")
    }.isSuccess
}
