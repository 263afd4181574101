/*
 * Keeps the stored login usable by deciding when to refresh tokens, letting only one refresh run
 * at a time, and clearing local login state only when the refresh endpoint reports an auth
 * failure. ensureValidSession and reconcileSession read the token state from PlaybackConfig and
 * lead into refreshTokenOnce. refreshTokenOnce makes callers take turns through the shared lock
 * and the refreshing flag, then hands off to performTokenRefresh. performTokenRefresh posts the
 * refresh token through a lazily built Retrofit service, sorts the JSON reply, and on success
 * saves the new tokens and schedules StartupManager work. On an auth failure it caches the logout
 * reason and message, which consumeLogoutMessage hands out once.
 */
package app.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ads.SessionAuthService
import app.endpoints.ApiConfig
import app.network.HttpClientFactory
import cn.calsavel.vod.bean.LoginData
import cn.calsavel.vod.utils.StartupManager
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import retrofit2.Retrofit

/**
 * 用户会话管理器：
 * - 识别刷新接口返回的 40101/40102/40103 业务码及会话失效文案；
 * - 使用 refreshToken 刷新会话；判定会话失效时清理本地登录态；
 * - 同时缓存接口下发的 logoutReason/logoutMessage。
 *
 * 刷新请求使用独立的 Retrofit 实例，只做 JSON 解析。
 */
object UserSessionManager {

    const val TAG = "UserSessionManager"

    /** 会话失效业务码 */
    const val CODE_TOKEN_MISSING = 40101
    const val CODE_TOKEN_INVALID = 40102
    const val CODE_TOKEN_EXPIRED = 40103
    /** 会话状态刷新结果：已就绪 */
    const val RESULT_OK = 1
    /** 会话状态刷新结果：当前登录态失效，需要重新登录 */
    const val RESULT_RELOGIN = 2
    /** 会话状态刷新结果：未确认失效，可稍后重试 */
    const val RESULT_FAILED = 3
    /** 会话状态刷新结果：当前未登录 */
    const val RESULT_LOGGED_OUT = 4

    private val gson = Gson()
    /**
     * Guards refreshing and is the monitor that waiting callers block on; refreshTokenOnce calls
     * notifyAll on it when a refresh ends.
     */
    private val lock = Object()

    /**
     * True while one thread runs performTokenRefresh; every read and write in this object happens
     * inside synchronized(lock).
     */
    @Volatile
    private var refreshing: Boolean = false

    /** 最近一次服务端下线原因。 */
    @JvmField
    @Volatile
    var lastLogoutReason: String = ""
    /** 最近一次服务端下线提示文案。 */
    @JvmField
    @Volatile
    var lastLogoutMessage: String = ""

    /**
     * Read-and-clear: returns the cached message and resets both fields, so a second call returns
     * an empty string until captureForceLogout stores a new one.
     */
    @JvmStatic
    fun consumeLogoutMessage(): String {
        val message = lastLogoutMessage
        lastLogoutMessage = ""
        lastLogoutReason = ""
        return message
    }

    /**
     * Refreshes before a request only when the access token is empty, the refresh timestamp is
     * unset (<= 0), or the token is at least TOKEN_REFRESH_INTERVAL_MS old; otherwise it returns
     * RESULT_OK with no network call. Example: generated at t and now is t + 5,400,000 ms, so the
     * difference equals the interval and a refresh runs.
     */
    @JvmStatic
    fun ensureValidSession(context: Context): Int {
        // Without the login flag, leftover session state still counts as ready; only a fully empty
        // state gives RESULT_LOGGED_OUT.
        if (!PlaybackConfig.isLoggedIn()) {
            return if (PlaybackConfig.hasSessionState()) {
                RESULT_OK
            } else {
                RESULT_LOGGED_OUT
            }
        }

        val accessToken = PlaybackConfig.getAccessToken()
        val refreshTokenGeneratedAt = PlaybackConfig.getRefreshTokenGeneratedAt()
        val now = System.currentTimeMillis()
        val shouldRefresh = accessToken.isEmpty()
            || refreshTokenGeneratedAt <= 0L
            || now - refreshTokenGeneratedAt >= TOKEN_REFRESH_INTERVAL_MS

        if (!shouldRefresh) {
            return RESULT_OK
        }

        val refreshResult = refreshTokenOnce(context.applicationContext)
        if (refreshResult != RESULT_OK) {
            Log.w(TAG, "pre-request refresh skipped token update, result=$refreshResult")
        }

        // RELOGIN and FAILED are passed back unchanged; the warning log is the only side effect
        // here.
        return refreshResult
    }

    /**
     * 同步刷新 refresh token；若已有刷新在进行则等待其结束。
     * @return RESULT_OK 表示刷新成功；RESULT_RELOGIN 表示当前登录态失效；
     *         RESULT_FAILED 表示未拿到授权结果；RESULT_LOGGED_OUT 表示当前未登录。
     */
    @JvmStatic
    fun refreshTokenOnce(context: Context): Int {
        // Only the first caller sets the flag and runs the network call outside the lock. Later
        // callers wait in 200 ms slices until the flag clears, then read the outcome from the
        // stored state, because the first caller's return value is not shared.
        synchronized(lock) {
            if (refreshing) {
                while (refreshing) {
                    try {
                        lock.wait(200)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag for the caller and reports FAILED, since the
                        // other refresh's outcome is unknown.
                        Thread.currentThread().interrupt()
                        return RESULT_FAILED
                    }
                }
                // A valid token means the other refresh succeeded. Session state without a valid
                // token reads as a retryable failure. Nothing left means the login was cleared, so
                // RELOGIN.
                return when {
                    PlaybackConfig.hasValidToken() -> RESULT_OK
                    PlaybackConfig.hasSessionState() -> RESULT_FAILED
                    else -> RESULT_RELOGIN
                }
            }
            refreshing = true
        }

        // The finally block clears the flag and wakes waiters even if the refresh throws; without
        // it every later caller would keep waiting.
        return try {
            performTokenRefresh(context.applicationContext)
        } finally {
            synchronized(lock) {
                refreshing = false
                lock.notifyAll()
            }
        }
    }

    /**
     * 异步刷新入口：在后台线程恢复会话，callback 在主线程回调结果。
     */
    @JvmStatic
    fun refreshTokenAsync(
        context: Context,
        callback: ((Int) -> Unit)? = null
    ) {
        val appContext = context.applicationContext
        // Starts a new plain thread on each call; overlapping calls still end up sharing a single
        // refresh through refreshTokenOnce.
        Thread {
            refreshAndNotifyMain(appContext, callback)
        }.start()
    }

    /**
     * 刷新 token 后按需把结果回调切回主线程，避免调用方自己处理 Looper 细节。
     */
    private fun refreshAndNotifyMain(
        context: Context,
        callback: ((Int) -> Unit)?
    ) {
        // With schedulePush = false, an existing access token is accepted as it is; a network
        // refresh happens only when just the refresh token remains.
        val result = reconcileSession(context, schedulePush = false)
        callback?.let {
            // Posts to the main looper so the callback may touch UI; with a null callback the
            // result is dropped.
            Handler(Looper.getMainLooper()).post {
                it(result)
            }
        }
    }

    /**
     * 按本地令牌状态恢复会话，必要时刷新令牌。
     */
    @JvmStatic
    fun reconcileSession(
        context: Context,
        schedulePush: Boolean
    ): Int {
        // Branches on which tokens are present. With neither token, the login flag decides between
        // OK (push scheduled) and LOGGED_OUT (tasks cancelled). With an access token, it schedules
        // the push and refreshes only if schedulePush is true and a refresh token exists.
        // Otherwise it schedules the push and then refreshes.
        val appContext = context.applicationContext
        val startupManager = StartupManager.getInstance(appContext)
        val accessToken = PlaybackConfig.getAccessToken()
        val refreshToken = PlaybackConfig.getRefreshToken()

        if (accessToken.isEmpty() && refreshToken.isEmpty()) {
            return if (PlaybackConfig.hasLocalLogin()) {
                startupManager.schedulePushInitialDrm()
                RESULT_OK
            } else {
                startupManager.cancelScheduledTasks()
                RESULT_LOGGED_OUT
            }
        }

        if (accessToken.isNotEmpty()) {
            startupManager.schedulePushInitialDrm()
            return if (schedulePush && refreshToken.isNotEmpty()) {
                refreshTokenOnce(appContext)
            } else {
                RESULT_OK
            }
        }

        // Reached only with an empty access token and a non-empty refresh token, so this check
        // always passes before the blocking refresh.
        if (refreshToken.isNotEmpty()) {
            startupManager.schedulePushInitialDrm()
        }

        return refreshTokenOnce(appContext)
    }

    // ---------------------------------------------------------------------
    // 以下为内部实现
    // ---------------------------------------------------------------------

    /** 刷新调用使用的 Retrofit（独立于主 OkHttp，仅做最小拦截） */
    private val refreshRetrofit: Retrofit by lazy {
        // Built on first use with its own client and AuthHeaderInterceptor. The base URL is read
        // once at that moment, so a later ApiConfig change does not reach this instance.
        val httpClient = HttpClientFactory.build(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(AuthHeaderInterceptor())
        )
        Retrofit.Builder()
            .baseUrl(ApiConfig.getBaseUrl())
            .client(httpClient)
            .build()
    }

    /**
     * Creating the service forces refreshRetrofit to be built on the first refresh.
     */
    private val sessionAuthService: SessionAuthService by lazy {
        refreshRetrofit.create(SessionAuthService::class.java)
    }

    /**
     * 调用刷新接口。
     * 会话被判定失效时清理本地登录数据并返回 RESULT_RELOGIN；
     * 网络/服务端暂时错误只返回 RESULT_FAILED，不清理本地数据。
     */
    private fun performTokenRefresh(context: Context): Int {
        // Without a refresh token no request is sent: leftover session state gives a retryable
        // FAILED, and none gives LOGGED_OUT.
        val refreshToken = PlaybackConfig.getRefreshToken()
        if (refreshToken.isEmpty()) {
            return if (PlaybackConfig.hasSessionState()) {
                RESULT_FAILED
            } else {
                RESULT_LOGGED_OUT
            }
        }

        // Any exception from the request or parsing, including a non-JSON body making JSONObject
        // throw, lands in getOrElse as FAILED and leaves local data untouched.
        return runCatching {
            val requestBody = gson.toJson(
                mapOf("refreshToken" to refreshToken)
            ).toRequestBody("application/json; charset=utf-8".toMediaType())

            val response = sessionAuthService.refreshToken(requestBody).execute()
            // A non-2xx HTTP status only returns FAILED; only the JSON business code can clear the
            // login.
            if (!response.isSuccessful) {
                return@runCatching RESULT_FAILED
            }

            val body = response.body()?.string().orEmpty()
            val jsonObject = JSONObject(body)
            // A missing code defaults to -1, which is not a success code, so it goes through the
            // auth-failure check.
            val code = jsonObject.optInt("code", -1)
            val message = jsonObject.optString("msg", "")
            // Codes 0, 1 and 200 count as success. Example: code 40102 is caught by isAuthFailure,
            // which leads to capture, local logout and RELOGIN; code 500 with an unrelated message
            // returns FAILED.
            if (code != 0 && code != 1 && code != 200) {
                if (isAuthFailure(code, message, jsonObject)) {
                    captureForceLogout(jsonObject, message)
                    logoutLocally(context)
                    return@runCatching RESULT_RELOGIN
                }
                return@runCatching RESULT_FAILED
            }

            val data = jsonObject.optJSONObject("data") ?: return@runCatching RESULT_FAILED
            val loginData = gson.fromJson(data.toString(), LoginData::class.java)
                ?: return@runCatching RESULT_FAILED
            val newAccessToken = loginData.accessToken?.trim().orEmpty()
            // A reply without a new refresh token keeps the current one. The access token has no
            // fallback, so an empty one fails.
            val newRefreshToken = loginData.refreshToken?.trim().orEmpty().ifEmpty { refreshToken }
            if (newAccessToken.isEmpty() || newRefreshToken.isEmpty()) {
                return@runCatching RESULT_FAILED
            }

            PlaybackConfig.saveTokens(newAccessToken, newRefreshToken)
            PlaybackConfig.saveLoginData(loginData)
            StartupManager.getInstance(context).schedulePushInitialDrm()
            RESULT_OK
        }.getOrElse { err ->
            Log.w(TAG, "performTokenRefresh failed: ${err.message}")
            RESULT_FAILED
        }
    }

    /**
     * 接口返回的业务 code 是否视为“会话失效”。
     * 这里同时兼容：
     * - 40101/40102/40103；
     * - 其他 code 但 data 里带 logoutReason，或消息里带会话失效原因。
     */
    private fun isAuthFailure(code: Int, message: String, data: JSONObject): Boolean {
        // Checks run from most to least specific: the three known codes, then a non-blank
        // data.logoutReason, then keywords in the message. Example: code 500 with msg "Refresh
        // token expired" lowercases to contain "refresh" and "expired", so it counts as a failure.
        if (code == CODE_TOKEN_MISSING || code == CODE_TOKEN_INVALID || code == CODE_TOKEN_EXPIRED) return true

        // data 中带下线原因即视为失效
        val logoutReasonInData = data.optJSONObject("data")?.optString("logoutReason")
        // isNullOrBlank covers both a missing data object (null) and an absent key (empty string).
        if (!logoutReasonInData.isNullOrBlank()) return true

        // 按消息文案判断：刷新令牌失效 / 请重新登录 / 下线原因
        val msg = message.trim()
        if (msg.isEmpty()) return false
        val lower = msg.lowercase()
        if (msg.contains("无效的刷新令牌") || msg.contains("刷新令牌已过期")) return true
        if (lower.contains("refresh") && (lower.contains("invalid") || lower.contains("expired"))) return true
        if (msg.contains("请重新登录") || msg.contains("登录已失效") || msg.contains("会话已失效")) return true
        // These are single-word matches, so any failing reply whose message contains one of them
        // clears the local login.
        if (msg.contains("强制") || msg.contains("下线") || msg.contains("解绑") || msg.contains("上限")) return true
        return false
    }

    /** 缓存接口下发的强制下线原因与提示文案。 */
    private fun captureForceLogout(json: JSONObject, message: String) {
        // The message falls back from data.logoutMessage to the top-level msg, then to
        // AuthRecovery's text for the reason. The reason stays empty when data does not carry it.
        val data = json.optJSONObject("data")
        val reason = data?.optString("logoutReason", "")?.trim().orEmpty()
        val logoutMessage = data?.optString("logoutMessage", "")?.trim().orEmpty()
        val resolved = logoutMessage.ifEmpty { message.trim() }
                .ifEmpty {
                    AuthRecovery.getLogoutReasonMessage(reason)
                }
        lastLogoutReason = reason
        lastLogoutMessage = resolved
        AuthRecovery.rememberLogoutReason(reason, resolved)
        Log.i(TAG, "force logout captured reason=$reason msg=$resolved")
    }

    /** 本地登出：清除本地登录数据，不调用后端接口。 */
    private fun logoutLocally(context: Context) {
        PlaybackConfig.clearLoginState()
        StartupManager.getInstance(context).cancelScheduledTasks()
    }

    /** 独立刷新用 OkHttp 拦截器：只加 Accept/Content-Type + App Token。 */
    private class AuthHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .also {
                    // The app token is read from ApiConfig on every request and skipped when it is
                    // empty.
                    val appToken = ApiConfig.getAppToken()
                    if (appToken.isNotEmpty()) it.header("X-IQTV-App-Token", appToken)
                }
                .build()
            return chain.proceed(request)
        }
    }

    /**
     * 每 90 分钟最多主动刷新一次令牌，避免高频调用。
     * 若距离上次保存令牌仍 < 90min，则跳过刷新直接进入业务。
     */
    const val TOKEN_REFRESH_INTERVAL_MS = 90 * 60 * 1000L
}
