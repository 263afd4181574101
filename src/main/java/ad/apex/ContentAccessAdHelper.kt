/*
 * Drives client-side ads around content playback: pre-roll ads shown before a video starts, and
 * rewarded ads that unlock content access. Both public entry points resolve a placement through
 * fetchClientAdConfig, which caches placements by code in a shared ConcurrentHashMap. The chosen
 * placement is then either rendered in-app as a full-screen Dialog from its own media, or handed
 * to a provider SDK loader. Every rewarded path that reaches the backend check ends in
 * checkRewardGrant, which asks whether access is now allowed, records the grant and reports
 * through onComplete. Network calls subscribe on the io scheduler and observe on the main thread,
 * and all delayed steps are posted to one main-looper Handler, so the closures' shared local state
 * is updated from main-thread callbacks.
 */
package ad.apex

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import app.access.VodAccess
import app.ads.ApiService
import app.ads.ClientAdEvent
import app.ads.ClientAdPlacement
import app.ads.ContentAccessCheckResult
import app.ads.ContentAccessTargetRequest
import app.ads.RewardedAccessSession
import app.auth.Retrofit2Utils
import app.endpoints.ApiConfig
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

object ContentAccessAdHelper {

    /**
     * Log tag for this object's warnings; the nested loader classes pass the same text as a
     * literal string.
     */
    private const val TAG = "ContentAccessAdHelper"

    // ─── 后端服务 ────────────────────────────────────────────────

    fun getVodService(): ApiService =
        Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)

    /**
     * Handler bound to the main looper. Every delayed step here is posted to it, so those
     * runnables run on the UI thread and can touch views directly. The delayed steps are the
     * reward-check retries, the per-second countdowns and the pre-roll timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ─── 广告配置缓存 ──────────────────────────────────────────────

    private val placementCache = ConcurrentHashMap<String, ClientAdPlacement>()

    /**
     * 解析广告素材/跳转 URL：如果是相对路径（不以 http:// 或 https:// 开头），
     * 自动拼接上当前配置的 API 服务器域名，确保 Glide / VideoView 能正常播放。
     */
    fun resolveMediaUrl(url: String): String {
        // Surrounding whitespace is removed first, so padded absolute URLs still pass the scheme
        // check below.
        val trimmed = url.trim()
        // Blank input yields an empty string, which callers treat as no media.
        // renderPreRollOverlay then finishes immediately, and the rewarded overlay shows a text
        // promo instead.
        if (trimmed.isEmpty()) return ""
        // Absolute URLs are returned as trimmed, whatever the case of the scheme prefix.
        if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            return trimmed
        }
        // 去掉 API 基地址末尾的 /api 以拼接静态资源根目录
        val baseUrl = ApiConfig.getApiBaseUrl().trim().removeSuffix("/").removeSuffix("/api")
        // Worked example: with an API base ending in '/api/', the trailing slash and then '/api'
        // are removed. Both 'img/a.png' and '/img/a.png' then become the base root followed by
        // '/img/a.png', so no double slash appears.
        return if (trimmed.startsWith("/")) {
            baseUrl + trimmed
        } else {
            "$baseUrl/$trimmed"
        }
    }

    /**
     * Cache-first lookup. A non-blank code already in the cache answers synchronously, before any
     * network call, so onResult may run on the caller's thread. A blank code always goes to the
     * backend, asking for the placement of the given business and scene.
     */
    private fun fetchClientAdConfig(
        placementCode: String,
        businessType: String,
        scene: String,
        onResult: (ClientAdPlacement?) -> Unit
    ) {
        val normalizedCode = placementCode.trim()
        if (normalizedCode.isNotEmpty()) {
            placementCache[normalizedCode]?.let { cached ->
                onResult(cached)
                // This return leaves fetchClientAdConfig itself, not only the let lambda, because
                // let is inline; without it the network request would still be sent.
                return
            }
        }

        // A blank code is passed as null instead of an empty string.
        getVodService().getClientAdConfig(
            platform = "app",
            business = businessType,
            scene = scene,
            codes = normalizedCode.takeIf { it.isNotEmpty() }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val placements = result?.data ?: emptyList<ClientAdPlacement>()
                // Every returned placement with a non-blank code is cached, not only the matched
                // one, so later lookups for those codes skip the network. Nothing here removes
                // entries, so a cached placement stays in use for the life of the process.
                placements.forEach { placement ->
                    if (placement.readCode().isNotBlank()) {
                        placementCache[placement.readCode()] = placement
                    }
                }
                // Match rule: an exact code match comes first, otherwise the first placement in
                // the list. For example, asking for 'A' when the backend returns [B, C] yields B.
                // An empty list yields null.
                val matched = when {
                    normalizedCode.isNotEmpty() -> placements.firstOrNull { it.readCode() == normalizedCode } ?: placements.firstOrNull()
                    else -> placements.firstOrNull()
                }
                onResult(matched)
            }, { error ->
                Log.w(TAG, "getClientAdConfig failed: ${error.message}")
                // Errors collapse to null, the same as an empty result, so callers cannot tell a
                // network failure from a missing configuration.
                onResult(null)
            })
    }

    /**
     * 通知后端激励广告已看完，回调是否提交成功。
     */
    private fun completeRewardedAccess(session: RewardedAccessSession, onDone: (Boolean) -> Unit) {
        // Only the session's businessNo is sent. onDone gets true only for a non-null result whose
        // isSuccess holds, and false on any error.
        getVodService().completeRewardedAd(mapOf("businessNo" to session.businessNo))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                onDone(result != null && result.isSuccess)
            }, { error ->
                Log.w(TAG, "completeRewardedAccess network warning", error)
                onDone(false)
            })
    }

    /**
     * 异步加载聚合广告平台 SDK，初始化完成后再展示激励视频广告。
     */
    private fun loadAdSdkThenShow(
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        request: ContentAccessTargetRequest,
        fallbackScope: String,
        fallbackId: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) {
        // ApexRewardLoader carries all request state into the SDK init callback. Once init
        // completes it loads the rewarded ad, and its listener ends either in checkRewardGrant or
        // in onComplete(false).
        val initListener = ApexRewardLoader(activity, placement, session, request, fallbackScope, fallbackId, onComplete)

        ApexAdxBootstrap.initialize(activity, placement, initListener)
    }

    private fun bridgeShowRewardedBySdk(
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        request: ContentAccessTargetRequest,
        fallbackScope: String,
        fallbackId: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) {
        // Same shape as loadAdSdkThenShow, for the greywhale provider: GreywhaleRewardLoader holds
        // the state, and GreywhaleBootstrap.initialize hands it the SDK's readiness.
        val initListener = GreywhaleRewardLoader(activity, placement, session, request, fallbackScope, fallbackId, onComplete)

        GreywhaleBootstrap.initialize(activity, placement, initListener)
    }

    private fun bridgeShowRewardedByCsj(
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        request: ContentAccessTargetRequest,
        fallbackScope: String,
        fallbackId: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) {
        // SDK 不可用时改用自有激励弹窗
        if (!PangleBootstrap.isSdkPresent()) {
            // Without the SDK present, the in-app rewarded overlay runs instead, so the flow still
            // reaches the backend reward check.
            bridgeShowRewardedOverlay(activity, placement, session, request, fallbackScope, fallbackId, onComplete)
            return
        }
        // The argument order here is request before session, matching PangleRewardLoader's
        // constructor, unlike the other two loaders.
        val initListener = PangleRewardLoader(activity, placement, request, session, fallbackScope, fallbackId, onComplete)

        // The bootstrap gets the Application; the Activity is kept in the loader and later used to
        // show the loaded ad.
        PangleBootstrap.initialize(activity.application, placement, initListener)
    }

    // ─── 对外公开 API ───────────────────────────────────────────────────────

    /**
     * 播放前贴片广告。
     * - 广告位标记为 VIP 免广告且 isVipFreeMode 为 true 时，直接回调 onFinish。
     * - 配置了自有素材（sourceType 为 custom 或 materialUrl 非空）时，在应用内展示。
     * - 否则在聚合商 SDK 参数（appId/adUnitId）齐全时拉起对应 SDK 全屏广告。
     * - 联网加载广告配置失败/无配置时，直接回调 onFinish 放行正片。
     */
    @JvmStatic
    @JvmOverloads
    fun playPreRollAd(
        activity: Activity,
        contentId: Int,
        preRollPlacementCode: String,
        isVipFreeMode: Boolean,
        business: String = "long_video",
        onFinish: () -> Unit
    ) {
        // A finishing or destroyed Activity skips the ad entirely and lets playback proceed
        // through onFinish.
        if (activity.isFinishing || activity.isDestroyed) {
            onFinish()
            return
        }
        // The code is trimmed here and again inside fetchClientAdConfig, so padding never reaches
        // the cache key.
        val actualCode = preRollPlacementCode.trim()
        // 策略：
        // 1) placementCode 明确配置时优先使用；
        // 2) 未配置时兜底到当前业务+场景下的默认广告位（空 placement_code）。
        fetchClientAdConfig(actualCode, business, "patch") { placement ->
            if (placement == null && actualCode.isNotBlank()) {
                // The second lookup uses a blank code and only happens when the specific code
                // yielded null, meaning the backend returned nothing or failed. Because
                // fetchClientAdConfig already falls back to the first returned placement, a
                // non-matching code alone does not reach here. If this default lookup is also
                // null, dispatchPreRollAd calls onFinish.
                fetchClientAdConfig("", business, "patch") { fallbackPlacement ->
                    dispatchPreRollAd(activity, fallbackPlacement, contentId, isVipFreeMode, onFinish)
                }
            } else {
                // Reached with a found placement, or with null when no code was given;
                // dispatchPreRollAd turns null into an immediate onFinish.
                dispatchPreRollAd(activity, placement, contentId, isVipFreeMode, onFinish)
            }
        }
    }

    /**
     * 上报广告事件（曝光/点击/加载失败等）。
     */
    @JvmStatic
    fun reportAdEvent(
        placementCode: String,
        eventType: String,
        contentId: Int,
        businessNo: String = ""
    ) {
        // Events without a placement code are dropped silently. The call is fire-and-forget:
        // success is ignored and errors are only logged, so callers never wait on or learn the
        // outcome.
        if (placementCode.isBlank()) return
        getVodService().reportAdPlacementEvents(
            ClientAdEvent(placementCode, eventType, contentId, businessNo)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ /* Do nothing */ }, { error ->
                Log.w(TAG, "reportAdEvent($eventType) failed: ${error.message}")
            })
    }

    /**
     * 预准备激励解锁广告（向后台申请 businessNo，加载联盟 AdSDK 并展示 Rewarded Video 广告）
     */
    @JvmStatic
    @JvmOverloads
    fun prepareRewardedAccess(
        activity: Activity,
        videoId: Int,
        playSourceId: Int = 0,
        episodeId: Int = 0,
        playItemId: Int = 0,
        scope: String,
        targetId: Int,
        placementCodeHint: String = "",
        grantScopeHint: String = "",
        grantDurationMins: Int = 0,
        business: String = "long_video",
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) {
        // Closed pages are rejected before any network call, with the reason text passed as the
        // third onComplete argument.
        if (activity.isFinishing || activity.isDestroyed) {
            onComplete(false, null, "页面已关闭")
            return
        }

        // The parameters come in the request's field order (UnlockDialog passes them so). targetId
        // is forced to 0 for the 'content' scope. For example, scope 'content' with targetId 7
        // sends 0, while scope 'episode' with 7 sends 7.
        val request = ContentAccessTargetRequest(
            contentId = videoId,
            episodeId = episodeId,
            sourceId = playSourceId,
            playItemId = playItemId,
            scope = scope,
            targetId = if (scope == "content") 0 else targetId
        )

        // The toast appears before the backend request, on the caller's thread.
        ToastUtils.showShort("正在准备广告解锁…")
        // Step one asks the backend for a rewarded session. Its businessNo ties later events and
        // the completion call to this attempt.
        getVodService().prepareRewardedAd(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val session = result?.data
                // A session is usable only if the call succeeded, returned data and carries a
                // non-blank businessNo. Otherwise the backend msg is surfaced when non-blank, and
                // a generic text is used when it is not.
                if (result?.isSuccess != true || session == null || session.businessNo.isBlank()) {
                    onComplete(false, null, result?.msg?.takeIf { it.isNotBlank() } ?: "广告会话创建失败")
                    return@subscribe
                }

                // The backend-chosen placement code wins over the caller's hint. If both are
                // blank, fetchClientAdConfig asks for the reward_video placement of the business.
                val actualPlacementCode = session.placementCode.takeIf { it.isNotBlank() } ?: placementCodeHint
                fetchClientAdConfig(actualPlacementCode, business, "reward_video") { placement ->
                    if (placement == null) {
                        // load_failed is reported under the requested code; with a blank code
                        // reportAdEvent drops it.
                        reportAdEvent(actualPlacementCode, "load_failed", videoId, session.businessNo)
                        onComplete(false, null, "暂无可用激励视频广告位配置")
                        return@fetchClientAdConfig
                    }

                    // A placement counts as custom when sourceType is 'custom' in any case, or
                    // when it has a material URL. Custom ads need no SDK ids, so the
                    // appId/adUnitId check below applies only to provider ads.
                    val isCustomAd = placement.sourceType.equals("custom", ignoreCase = true) || placement.materialUrl.isNotBlank()
                    if (!isCustomAd && (placement.appId.isBlank() || placement.adUnitId.isBlank())) {
                        reportAdEvent(actualPlacementCode, "load_failed", videoId, session.businessNo)
                        onComplete(false, null, "广告位缺少联盟配置")
                        return@fetchClientAdConfig
                    }

                    // Provider codes are trimmed and lowercased before matching the fixed names
                    // below.
                    val providerCode = placement.providerCode.trim().lowercase()
                    // An empty provider code skips this support check and later falls through to
                    // the in-app overlay.
                    if (!isCustomAd && providerCode.isNotEmpty() && !AdNetworks.isSupported(providerCode)) {
                        Log.w(TAG, "广告商 [${placement.providerCode}] 不属于后端白名单，已剔除")
                        reportAdEvent(actualPlacementCode, "load_failed", videoId, session.businessNo)
                        onComplete(false, null, "该广告联盟渠道(${placement.providerCode})已下线")
                        return@fetchClientAdConfig
                    }

                    // The grant scope hint, when given, replaces scope only for recording the
                    // grant in checkRewardGrant. The request sent to the backend keeps the
                    // original scope.
                    val actualScope = grantScopeHint.ifBlank { scope }

                    // Routing order: custom material first, then each known provider that passes
                    // AdNetworks.isAvailable. Anything else, including a supported provider that
                    // is not available, gets the in-app overlay.
                    if (isCustomAd) {
                        bridgeShowRewardedOverlay(activity, placement, session, request, actualScope, grantDurationMins, onComplete)
                    } else if (providerCode == "csj" && AdNetworks.isAvailable(providerCode)) {
                        bridgeShowRewardedByCsj(activity, placement, session, request, actualScope, grantDurationMins, onComplete)
                    } else if (providerCode == "greywhale" && AdNetworks.isAvailable(providerCode)) {
                        bridgeShowRewardedBySdk(activity, placement, session, request, actualScope, grantDurationMins, onComplete)
                    } else if (providerCode == "apexadx" && AdNetworks.isAvailable(providerCode)) {
                        loadAdSdkThenShow(activity, placement, session, request, actualScope, grantDurationMins, onComplete)
                    } else {
                        // 其他广告联盟或 SDK 尚未接入时，改用自有激励弹窗
                        Log.i(TAG, "广告联盟 [$providerCode] 客户端 SDK 原生模块就绪中，拉起通用激励体验")
                        bridgeShowRewardedOverlay(activity, placement, session, request, actualScope, grantDurationMins, onComplete)
                    }
                }
            }, { throwable ->
                Log.w(TAG, "prepareRewardedAccess error", throwable)
                // Errors during session creation end the flow with the throwable's message, or a
                // fallback text when it has none.
                onComplete(false, null, throwable.message ?: "广告准备失败，请稍后重试")
            })
    }

    /**
     * 校验解锁状态：奖励可能异步到账，isTransparent 为 true 时每隔 900ms 最多再重试两次。
     */
    private fun checkRewardGrant(
        request: ContentAccessTargetRequest,
        isTransparent: Boolean,
        fallbackScope: String,
        grantDurationMins: Int,
        attempt: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) {
        // With isTransparent true and attempt starting at 0, up to three checks run, each retry
        // posted 900 ms after the previous response. With isTransparent false, exactly one check
        // runs.
        getVodService().checkAccess(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state ->
                val result = state?.data
                // Granted when the backend says allowed, or when no unmet requirement matches this
                // request's scope and, except for the 'content' scope, its target id. Example:
                // scope 'episode', target 12 with [{episode, 12, unmet}] is not granted, but with
                // [{episode, 13, unmet}] it is. A non-null result with no requirements counts as
                // granted.
                val granted = result != null && (
                    result.isAllowed ||
                        result.requirementsOrEmpty.none {
                            !it.satisfied &&
                                it.scope == request.scope &&
                                (request.scope == "content" || it.targetId == request.targetId)
                        }
                    )

                if (granted) {
                    // The grant is recorded under the fallback scope when one was passed,
                    // otherwise the request's scope. The target id follows that scope: episode id,
                    // source id, 0 for 'content', and the request's target id for anything else.
                    val actualTarget = fallbackScope.ifBlank { request.scope }
                    val targetId = when (actualTarget) {
                        "episode" -> request.episodeId
                        "play_source" -> request.sourceId
                        "content" -> 0
                        else -> request.targetId
                    }
                    // The grant is recorded through VodAccess before onComplete runs, so the
                    // caller reacts after the record exists.
                    VodAccess.recordGrant(request.contentId, actualTarget, targetId, grantDurationMins)
                    onComplete(true, result, "广告解锁成功")
                } else if (isTransparent && attempt < 2) {
                    // The retry re-enters with attempt + 1 and the same onComplete, so only the
                    // last attempt produces the final answer.
                    val nextRunnable = Runnable {
                        checkRewardGrant(request, isTransparent, fallbackScope, grantDurationMins, attempt + 1, onComplete)
                    }
                    mainHandler.postDelayed(nextRunnable, 900)
                } else {
                    // Failure text depends on the mode: transparent failures ask the user to retry
                    // later, and the others say the ad was not watched in full.
                    val retryText = if (isTransparent) {
                        "广告奖励确认中，请稍后重试"
                    } else {
                        "未完成完整广告观看，暂未解锁"
                    }
                    onComplete(false, result, retryText)
                }
            }, { error ->
                if (isTransparent && attempt < 2) {
                    // Network errors use the same retry budget as a not-granted answer, so one
                    // failed request during a transparent check does not end the flow.
                    val nextRunnable = Runnable {
                        checkRewardGrant(request, isTransparent, fallbackScope, grantDurationMins, attempt + 1, onComplete)
                    }
                    mainHandler.postDelayed(nextRunnable, 900)
                } else {
                    onComplete(false, null, error.message ?: "校验广告解锁状态失败")
                }
            })
    }

    // ─── 自有广告渲染模块（无需第三方 SDK，内置素材广告分发） ───────────────────

    private fun dispatchPreRollAd(
        activity: Activity,
        placement: ClientAdPlacement?,
        contentId: Int,
        isVipFreeMode: Boolean,
        onFinish: () -> Unit
    ) {
        // Resolution order: no placement, then a VIP-free placement for a VIP-free viewer, then
        // own material, then a fully configured provider. Every branch ends by calling onFinish,
        // directly, through the overlay or through UnifiedAdManager.
        if (placement == null) {
            onFinish()
            return
        }
        // VIP 免广告模式直接放行
        if (placement.isVipFreeAd() && isVipFreeMode) {
            onFinish()
            return
        }

        // Here sourceType is compared case-sensitively, so 'Custom' without a material URL moves
        // on to the provider checks.
        val isCustomAd = placement.sourceType == "custom" || placement.materialUrl.isNotBlank()
        if (isCustomAd) {
            // 有自有素材，直接在应用层进行播放渲染
            renderPreRollOverlay(activity, placement, contentId, onFinish)
            return
        }

        // 没有自有素材。判断是否完整配置了聚合广告 SDK 参数
        if (placement.appId.isNotBlank() && placement.adUnitId.isNotBlank()) {
            // The support and availability checks get the provider code as stored; only the when
            // below lowercases it.
            val providerCode = placement.providerCode
            if (!AdNetworks.isSupported(providerCode)) {
                Log.w(TAG, "前贴片广告商 [$providerCode] 不属于后端白名单，直接放行正片")
                onFinish()
                return
            }
            if (!AdNetworks.isAvailable(providerCode)) {
                Log.i(TAG, "前贴片广告商 [$providerCode] 尚未嵌入原生 AAR，放行正片")
                onFinish()
                return
            }

            // Both branches make the same UnifiedAdManager call, with the placement code and the
            // fixed 'long_video' business, whatever business was passed to playPreRollAd.
            when (providerCode.lowercase()) {
                "greywhale" -> {
                    // 灰鲸全屏视频广告
                    UnifiedAdManager.showFullscreenAd(activity, placement.readCode(), "long_video", onFinish)
                }

                "apexadx", "csj" -> {
                    // APEX ADX / 穿山甲全屏视频广告
                    UnifiedAdManager.showFullscreenAd(activity, placement.readCode(), "long_video", onFinish)
                }

                else -> {
                    // 未支持的网络直接放行
                    onFinish()
                }
            }
        } else {
            // 未配置任何素材，直接跳过广告
            onFinish()
        }
    }

    /**
     * Builds a full-screen, non-cancelable Dialog showing the placement's image or video, with a
     * badge and a skip/countdown pill. onFinish runs once, on whichever exit comes first: video
     * completion, video error, skip tap, countdown end, timeout, dismissal or a build failure.
     */
    private fun renderPreRollOverlay(
        activity: Activity,
        placement: ClientAdPlacement,
        contentId: Int,
        onFinish: () -> Unit
    ) {
        // 解析广告素材 URL，自动拼接 API 域名（防止本地相对路径导致展示/视频加载失败）
        val resolvedUrl = resolveMediaUrl(placement.materialUrl)

        // Missing media or a closing Activity releases the main video at once, with no event
        // reported.
        if (resolvedUrl.isBlank() || activity.isFinishing || activity.isDestroyed) {
            onFinish()
            return
        }

        // These locals are captured by listeners and runnables created below but assigned later,
        // which is why they are vars starting at null.
        var dialog: Dialog? = null
        var videoView: VideoView? = null
        // This flag marks the overlay as finished. finishOnce sets it first, so any second trigger
        // is ignored.
        var finished = false

        // A duration of 0 or less defaults to 15 seconds. skipSeconds is the lock period before
        // skipping works, and 0 or less means skippable at once.
        val duration = if (placement.durationSeconds > 0) placement.durationSeconds else 15
        val initialSkipSeconds = placement.skipSeconds
        var secondsLeft = duration

        var countdownRunnable: Runnable? = null
        var timeoutRunnable: Runnable? = null

        var skipCounterLabel: TextView? = null
        var skipCounterSeparator: TextView? = null
        var skipButtonLabel: TextView? = null

        // finishOnce is the single exit: it cancels both timers, dismisses the dialog and calls
        // onFinish. The dismissal fires the dismiss listener, which calls finishOnce again, but
        // the flag is already set, so onFinish does not repeat.
        val finishOnce: () -> Unit = {
            if (!finished) {
                finished = true
                countdownRunnable?.let { mainHandler.removeCallbacks(it) }
                timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                dialog?.dismiss()
                onFinish()
            }
        }

        try {
            val rootLayout = FrameLayout(activity).apply {
                setBackgroundColor(Color.BLACK)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            // 判断视频还是图片
            val isVideo = placement.materialType.equals("video", ignoreCase = true) ||
                resolvedUrl.endsWith(".mp4", ignoreCase = true) ||
                resolvedUrl.endsWith(".m3u8", ignoreCase = true)

            // Video is assumed when materialType is 'video' or the URL ends in .mp4 or .m3u8;
            // anything else is loaded by Glide as an image.
            if (isVideo) {
                videoView = VideoView(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                    setVideoURI(Uri.parse(resolvedUrl))
                    // Playback starts as soon as the media is prepared. Completion ends the ad
                    // before the countdown runs out.
                    setOnPreparedListener { mp ->
                        mp.start()
                    }
                    setOnCompletionListener {
                        finishOnce()
                    }
                    // Returning true marks the error as handled, so VideoView neither shows its
                    // own error dialog nor calls the completion listener. The failure is reported
                    // here and the main video released.
                    setOnErrorListener { _, what, extra ->
                        Log.w(TAG, "Custom pre-roll video playback error: what=$what, extra=$extra")
                        reportAdEvent(placement.readCode(), "load_failed", contentId)
                        finishOnce()
                        true
                    }
                }
                rootLayout.addView(videoView)
            } else {
                val imageView = ImageView(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // Glide binds the request to the Activity, and the image appears whenever
                    // loading finishes; the countdown runs regardless.
                    Glide.with(activity).load(resolvedUrl).into(this)
                }
                rootLayout.addView(imageView)
            }

            // 广告点击触发深度跳转
            if (placement.targetUrl.isNotBlank()) {
                // A transparent full-size View over the media catches taps when a target URL
                // exists. It is added before the badge and skip pill, so those sit above it in the
                // FrameLayout and keep their own taps.
                val clickOverlay = View(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setOnClickListener {
                        try {
                            // Launch failures, such as no app handling the URL, are caught and
                            // logged. The click is then not reported, because reporting follows
                            // startActivity.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(placement.targetUrl))
                            activity.startActivity(intent)
                            reportAdEvent(placement.readCode(), "click", contentId)
                        } catch (e: Throwable) {
                            Log.w(TAG, "open custom ad target link failed", e)
                        }
                    }
                }
                rootLayout.addView(clickOverlay)
            }

            // Screen density feeds dpToPx so paddings, margins and corner radii scale with the
            // display.
            val density = activity.resources.displayMetrics.density

            // [广告] 水印标签左上角
            val labelView = TextView(activity).apply {
                // Badge text falls back to a default label when the placement has none.
                text = placement.badgeText.ifBlank { "广告" }
                setTextColor(Color.WHITE)
                textSize = 12f
                setPadding(dpToPx(density, 8f), dpToPx(density, 4f), dpToPx(density, 8f), dpToPx(density, 4f))
                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#80000000"))
                    cornerRadius = dpToPx(density, 4f).toFloat()
                }
                background = bg
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.START
                ).apply {
                    setMargins(dpToPx(density, 16f), dpToPx(density, 16f), 0, 0)
                }
                layoutParams = params
            }
            rootLayout.addView(labelView)

            // 跳过按钮与倒计时控制器
            val skipLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dpToPx(density, 10f), dpToPx(density, 5f), dpToPx(density, 10f), dpToPx(density, 5f))
                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#99000000"))
                    cornerRadius = dpToPx(density, 16f).toFloat()
                }
                background = bg
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END
                ).apply {
                    setMargins(0, dpToPx(density, 16f), dpToPx(density, 16f), 0)
                }
                layoutParams = params
            }

            // The counter starts at the full duration and is rewritten on each countdown tick.
            val counterLabel = TextView(activity).apply {
                text = "广告 ${secondsLeft}s"
                setTextColor(Color.WHITE)
                textSize = 13f
            }
            skipCounterLabel = counterLabel
            skipLayout.addView(counterLabel)

            val counterSeparator = TextView(activity).apply {
                text = " | "
                setTextColor(Color.parseColor("#88FFFFFF"))
                textSize = 13f
                // The separator and grey locked label show only while a skip lock is set; with no
                // lock the skip label is live from the start.
                visibility = if (initialSkipSeconds > 0) View.GONE else View.VISIBLE
            }
            skipCounterSeparator = counterSeparator
            skipLayout.addView(counterSeparator)

            val skipText = TextView(activity).apply {
                text = if (initialSkipSeconds > 0) "${initialSkipSeconds}s 后可跳过" else "跳过 >"
                setTextColor(if (initialSkipSeconds > 0) Color.parseColor("#AAAAAA") else Color.parseColor("#409EFF"))
                textSize = 13f
                // The click listener is attached only when there is no lock; otherwise the
                // countdown attaches it once the lock period has passed.
                isClickable = initialSkipSeconds <= 0
                if (initialSkipSeconds <= 0) {
                    setOnClickListener { finishOnce() }
                }
            }
            skipButtonLabel = skipText
            skipLayout.addView(skipText)

            rootLayout.addView(skipLayout)

            // 创建全屏 Dialog
            dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                setContentView(rootLayout)
                // Back presses and outside touches cannot close the dialog, so only the exits that
                // call finishOnce end the ad.
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                // Any dismissal, including the one from finishOnce, stops the video and routes
                // through finishOnce, so an external dismiss still releases the main video.
                setOnDismissListener {
                    try {
                        videoView?.stopPlayback()
                    } catch (_: Throwable) {}
                    finishOnce()
                }
                show()
            }

            // The impression is reported once the dialog is shown, not when the media has loaded.
            reportAdEvent(placement.readCode(), "impression", contentId)

            // 倒计时逻辑
            countdownRunnable = object : Runnable {
                // Each tick decrements and relabels the counter. Example: duration 15 with
                // skipSeconds 5 unlocks on the tick where secondsLeft reaches 10, which is after 5
                // seconds. The unlock branch then runs again on every later tick, setting the same
                // label and listener.
                override fun run() {
                    // A tick that fires after finishOnce does nothing. finishOnce also removes
                    // pending callbacks, so this only guards a tick already running.
                    if (finished) return
                    secondsLeft--
                    skipCounterLabel?.text = "广告 ${secondsLeft}s"

                    // 解除“X秒后可跳过”的锁定
                    if (initialSkipSeconds > 0 && secondsLeft <= duration - initialSkipSeconds) {
                        skipButtonLabel?.apply {
                            text = "跳过 >"
                            setTextColor(Color.parseColor("#409EFF"))
                            isClickable = true
                            setOnClickListener { finishOnce() }
                        }
                        skipCounterSeparator?.visibility = View.GONE
                    } else if (initialSkipSeconds <= 0) {
                        skipCounterSeparator?.visibility = View.GONE
                        skipButtonLabel?.apply {
                            isClickable = true
                            setOnClickListener { finishOnce() }
                        }
                    }

                    // At zero the ad ends itself; otherwise the runnable reposts itself one second
                    // later.
                    if (secondsLeft <= 0) {
                        finishOnce()
                    } else {
                        mainHandler.postDelayed(this, 1000)
                    }
                }
            }
            mainHandler.postDelayed(countdownRunnable, 1000)

            // Safety timeout of duration plus 5 seconds, for example 20 s for a 15 s ad. It
            // releases the main video if no other exit has fired.
            timeoutRunnable = Runnable {
                Log.w(TAG, "Custom pre-roll ad reached timeout (${duration + 5}s), force release to main video")
                finishOnce()
            }
            mainHandler.postDelayed(timeoutRunnable, (duration + 5) * 1000L)

        } catch (e: Throwable) {
            Log.e(TAG, "showCustomPreRollAd failed", e)
            // Any exception while building views or showing the dialog still releases the main
            // video. finishOnce copes with a dialog that is still null.
            finishOnce()
        }
    }

    /**
     * Shows an in-app rewarded ad: the placement's media, or a text promo when there is none, plus
     * a countdown. The close button appears only when the countdown reaches zero, and closing
     * leads to checkRewardGrant.
     */
    private fun bridgeShowRewardedOverlay(
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        request: ContentAccessTargetRequest,
        fallbackScope: String,
        fallbackId: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) {
        // Closed pages end the flow before any view is built or any event is reported.
        if (activity.isFinishing || activity.isDestroyed) {
            onComplete(false, null, "界面已关闭")
            return
        }

        var dialog: Dialog? = null
        // Set when the countdown ends or the video plays to completion; closeAndReward reads it to
        // choose the check path.
        var rewardGranted = false
        val duration = if (placement.durationSeconds > 0) placement.durationSeconds else 15
        var secondsLeft = duration
        var countdownRunnable: Runnable? = null

        // 关闭弹窗；已获得奖励时先通知后端，再校验解锁状态
        val closeAndReward: () -> Unit = {
            countdownRunnable?.let { mainHandler.removeCallbacks(it) }
            try {
                // The dismiss is wrapped so a failure to dismiss cannot stop the reward check that
                // follows.
                dialog?.dismiss()
            } catch (_: Throwable) {}
            if (rewardGranted) {
                // With the reward earned, the backend is told first and the unlock is then
                // verified in transparent mode with retries. The boolean from
                // completeRewardedAccess is not consulted; the check decides the outcome.
                completeRewardedAccess(session) {
                    checkRewardGrant(request, true, fallbackScope, fallbackId, 0, onComplete)
                }
            } else {
                checkRewardGrant(request, false, fallbackScope, fallbackId, 0, onComplete)
            }
        }

        try {
            val rootLayout = FrameLayout(activity).apply {
                setBackgroundColor(Color.BLACK)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            val density = activity.resources.displayMetrics.density

            // 若配置了自定义媒体
            val resolvedUrl = resolveMediaUrl(placement.materialUrl)
            // A blank resolved URL means no material, so a text promo is shown instead.
            if (resolvedUrl.isNotBlank()) {
                val isVideo = placement.materialType.equals("video", ignoreCase = true) ||
                    resolvedUrl.endsWith(".mp4", ignoreCase = true) ||
                    resolvedUrl.endsWith(".m3u8", ignoreCase = true)
                if (isVideo) {
                    val videoView = VideoView(activity).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER
                        )
                        setVideoURI(Uri.parse(resolvedUrl))
                        setOnPreparedListener { it.start() }
                        // Video completion sets the reward flag, but the close button still waits
                        // for the countdown.
                        setOnCompletionListener { rewardGranted = true }
                        // Errors are logged and marked handled; the countdown keeps running, so
                        // the reward can still be earned.
                        setOnErrorListener { _, what, extra ->
                            Log.w(TAG, "Custom reward video error: what=$what, extra=$extra")
                            true
                        }
                    }
                    rootLayout.addView(videoView)
                } else {
                    val imageView = ImageView(activity).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER
                        )
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        Glide.with(activity).load(resolvedUrl).into(this)
                    }
                    rootLayout.addView(imageView)
                }
            } else {
                val textPromo = TextView(activity).apply {
                    // Promo text uses the placement badge text when present, otherwise a default
                    // label.
                    text = "【${placement.badgeText.ifBlank { "激励视频广告" }}】\n正在展示中，完整观看即可免费解锁权益…"
                    setTextColor(Color.WHITE)
                    textSize = 15f
                    gravity = Gravity.CENTER
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                }
                rootLayout.addView(textPromo)
            }

            // [广告] 标签
            val labelView = TextView(activity).apply {
                text = placement.badgeText.ifBlank { "广告" }
                setTextColor(Color.WHITE)
                textSize = 12f
                setPadding(dpToPx(density, 8f), dpToPx(density, 4f), dpToPx(density, 8f), dpToPx(density, 4f))
                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#80000000"))
                    cornerRadius = dpToPx(density, 4f).toFloat()
                }
                background = bg
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.START
                ).apply {
                    setMargins(dpToPx(density, 16f), dpToPx(density, 16f), 0, 0)
                }
                layoutParams = params
            }
            rootLayout.addView(labelView)

            // 计时控制器
            val countdownView = TextView(activity).apply {
                setTextColor(Color.WHITE)
                textSize = 12f
                text = "${secondsLeft}s | 完整观看可解锁"
            }

            // Close starts hidden and is the only way out of this non-cancelable dialog; the
            // countdown reveals it at zero.
            val closeButtonView = TextView(activity).apply {
                setTextColor(Color.parseColor("#FFCC00"))
                textSize = 12f
                text = "  关闭"
                visibility = View.GONE
                setOnClickListener {
                    closeAndReward()
                }
            }

            val toolbar = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dpToPx(density, 10f), dpToPx(density, 5f), dpToPx(density, 10f), dpToPx(density, 5f))
                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#99000000"))
                    cornerRadius = dpToPx(density, 16f).toFloat()
                }
                background = bg
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END
                ).apply {
                    setMargins(0, dpToPx(density, 16f), dpToPx(density, 16f), 0)
                }
                layoutParams = params
            }
            toolbar.addView(countdownView)
            toolbar.addView(closeButtonView)
            rootLayout.addView(toolbar)

            dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                setContentView(rootLayout)
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }

            // The impression carries the session's businessNo, tying it to this rewarded attempt.
            reportAdEvent(placement.readCode(), "impression", request.contentId, session.businessNo)

            // 倒计时结束后记为已获得奖励，并显示关闭按钮
            val cd = object : Runnable {
                // There is no skip and no timeout here. A 15 s duration needs 15 ticks before the
                // reward flag is set and the close button shows.
                override fun run() {
                    secondsLeft--
                    countdownView.text = "${secondsLeft}s | 完整观看可解锁"
                    if (secondsLeft <= 0) {
                        rewardGranted = true
                        closeButtonView.visibility = View.VISIBLE
                    } else {
                        mainHandler.postDelayed(this, 1000)
                    }
                }
            }
            // Kept so closeAndReward can cancel a pending tick; at zero the runnable also stops
            // reposting itself.
            countdownRunnable = cd
            mainHandler.postDelayed(cd, 1000)
        } catch (e: Throwable) {
            Log.e(TAG, "showCustomRewardedAd failed", e)
            // A build failure reports onComplete(false) directly, without going through
            // checkRewardGrant.
            onComplete(false, null, "激励广告展示异常")
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: density 1.5 and 5 dp
     * gives 7.5, plus 0.5 is 8.0, so 8 px. Every caller passes a positive dp.
     */
    private fun dpToPx(density: Float, dp: Float): Int {
        return (density * dp + 0.5f).toInt()
    }

    /**
     * Init callback for the apexadx provider. On success it builds a rewarded request from the
     * placement's ad unit id and loads it, with a RewardedListener that reports events and ends in
     * checkRewardGrant. Init failures and build exceptions end the flow with onComplete(false).
     * ApexAdxBootstrap.initialize hands it the SDK's readiness through invoke.
     */
    private class ApexRewardLoader(
        private val activity: Activity,
        private val placement: ClientAdPlacement,
        private val session: RewardedAccessSession,
        private val request: ContentAccessTargetRequest,
        private val fallbackScope: String,
        private val fallbackId: Int,
        private val onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) : cn.apexadx.adx.SdkInitializationListener, (Boolean) -> Unit {

        override fun invoke(ready: Boolean) = if (ready) onInitializationComplete() else onInitializationFailed(null, null)

        /**
         * Maps SDK callbacks onto the flow: load reports an impression, failure reports
         * load_failed and ends, a reward marks it earned, and dismissal ends it once: after a
         * reward the backend is told and the retrying transparent check runs, else one
         * non-retrying check.
         */
        private class RewardedListener(
            private val placement: ClientAdPlacement,
            private val session: RewardedAccessSession,
            private val request: ContentAccessTargetRequest,
            private val fallbackScope: String,
            private val fallbackId: Int,
            private val onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
        ) : cn.apexadx.adx.rewarded.RewardedAdListener {
            override fun onAdLoaded() {
                ContentAccessAdHelper.reportAdEvent(placement.readCode(), "impression", request.contentId, session.businessNo)
            }

            override fun onAdFailed(errorCode: Int, errorMessage: String) {
                ContentAccessAdHelper.reportAdEvent(placement.readCode(), "load_failed", request.contentId, session.businessNo)
                onComplete(false, null, errorMessage ?: "广告渲染失败")
            }

            override fun onAdImpression() {}

            override fun onAdClick() {}

            private var rewarded = false

            override fun onAdDismissed() {
                if (!rewarded) ContentAccessAdHelper.checkRewardGrant(request, false, fallbackScope, fallbackId, 0, onComplete)
                else ContentAccessAdHelper.completeRewardedAccess(session) {
                    ContentAccessAdHelper.checkRewardGrant(request, true, fallbackScope, fallbackId, 0, onComplete)
                }
            }

            override fun onAdReward(placementId: String) {
                rewarded = true
            }
        }

        override fun onInitializationComplete() {
            try {
                // fallbackId goes to the SDK as custom data, in decimal string form.
                val config = cn.apexadx.adx.rewarded.RewardedAdRequestConfiguration.Builder()
                    .setRewarded(placement.readAdUnitId())
                    .setCustomData(fallbackId.toString())
                    .setRewardedOrientation(0)
                    .setVolumeOnMute(true)
                    .build()
                cn.apexadx.adx.rewarded.RewardedAd.loadRewardedAd(
                    activity,
                    config,
                    RewardedListener(placement, session, request, fallbackScope, fallbackId, onComplete)
                )
            } catch (e: Throwable) {
                Log.w("ContentAccessAdHelper", "apexadx reward load failed", e)
                onComplete(false, null, "广告渲染失败")
            }
        }

        override fun onInitializationFailed(errorCode: String?, message: String?) {
            // Only the error code appears in the log and the user message; the message argument is
            // not used.
            Log.w("ContentAccessAdHelper", "apexadx reward init failed: $errorCode")
            onComplete(false, null, "广告初始化失败: $errorCode")
        }
    }

    /*
     * Unlocks content by playing a rewarded video from one of two ad SDKs that are reached only
     * through reflection, and falls back to bridgeShowRewardedOverlay whenever an SDK class, method or
     * callback is missing or fails. Each loader is a (Boolean) -> Unit that takes a hasLive flag. When
     * the flag is true, the loader builds the SDK request, registers a java.lang.reflect.Proxy
     * listener and starts loading. Proxy callbacks are routed by method name to handlers. These report
     * events, post show or fallback work to the main handler, and record in a Ref.BooleanRef whether a
     * reward callback fired. On close, that flag decides between querying the business unlock and then
     * running the grant check with true, or finishing without access.
     */

    /**
     * A callable that receives a Boolean readiness result and carries one unlock attempt through
     * the Greywhale SDK or the overlay fallback. onComplete is what finally reports whether access
     * is allowed, the check result or an error message.
     */
    private class GreywhaleRewardLoader(
        private val activity: Activity,
        private val placement: ClientAdPlacement,
        private val session: RewardedAccessSession,
        private val checkReq: ContentAccessTargetRequest,
        private val grantScopeHint: String,
        private val index: Int,
        private val onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) : (Boolean) -> Unit {

        override fun invoke(p1: Boolean) {
            showGreywhaleRewardedAd(p1)
        }

        private fun showGreywhaleRewardedAd(hasLive: Boolean) {
            // A false flag, or an activity that is finishing or destroyed, skips the SDK entirely
            // because showing needs a live Activity. The overlay path receives the same arguments
            // unchanged.
            if (!hasLive || activity.isFinishing || activity.isDestroyed) {
                Log.i("ContentAccessAdHelper", "灰鲸广告组件未就绪或未集成 AAR，启动通用激励视频体验")
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                return
            }
            try {
                // Classes are looked up by name, so a missing SDK surfaces as
                // ClassNotFoundException or NoSuchMethodException and lands in the catch below.
                val reqCls = Class.forName("com.hzhj.openads.req.HJRewardAdRequest")
                val reqCtor = reqCls.getConstructor(String::class.java, String::class.java, Map::class.java)
                // The request takes the ad unit id, an empty second string and a null map.
                val adReq = reqCtor.newInstance(placement.readAdUnitId(), "", null)

                // Set only by the onVideoRewarded callback and read at onVideoAdClosed. Because it
                // starts false, a close without that callback counts as not watched.
                val grayWhaleRewarded = Ref.BooleanRef()
                val listenerCls = Class.forName("com.hzhj.openads.listener.HJOnAdsSdkRewardListener")
                val rewardCls = Class.forName("com.hzhj.openads.HJAdsSdkReward")

                // Filled after construction: the listener proxy must exist before the reward
                // object, yet showing needs that object, so the proxy reaches it through this
                // reference.
                val rewardInstanceRef = Ref.ObjectRef<Any?>()

                // Every listener method call goes to handleGreywhaleEvent together with the Method
                // and its arguments.
                val rewardListener = Proxy.newProxyInstance(
                    listenerCls.classLoader,
                    arrayOf(listenerCls)
                ) { _, method, args ->
                    handleGreywhaleEvent(placement, checkReq, session, grayWhaleRewarded, rewardCls, rewardInstanceRef, activity, grantScopeHint, index, onComplete, method, args)
                }

                val rewardCtor = rewardCls.getConstructor(Activity::class.java, reqCls, listenerCls)
                val rewardInstance = rewardCtor.newInstance(activity, adReq, rewardListener)
                rewardInstanceRef.element = rewardInstance
                // loadAd only starts loading. The outcome arrives later through the proxy, so this
                // method returns before any result exists.
                rewardCls.getMethod("loadAd").invoke(rewardInstance)
            } catch (t: Throwable) {
                // Any throwable, including errors raised inside the SDK constructor or loadAd,
                // leads to the overlay with the same arguments.
                Log.w("ContentAccessAdHelper", "showGreywhaleRewardedAd 反射执行异常，降级自营", t)
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
            }
        }
    }

    /**
     * Same contract as GreywhaleRewardLoader, but for the Pangle SDK. Note that checkReq comes
     * before session in this constructor.
     */
    private class PangleRewardLoader(
        private val activity: Activity,
        private val placement: ClientAdPlacement,
        private val checkReq: ContentAccessTargetRequest,
        private val session: RewardedAccessSession,
        private val grantScopeHint: String,
        private val index: Int,
        private val onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) : (Boolean) -> Unit {

        override fun invoke(p1: Boolean) {
            showPangleRewardedAd(p1)
        }

        private fun showPangleRewardedAd(hasLive: Boolean) {
            if (!hasLive || activity.isFinishing || activity.isDestroyed) {
                // The not-ready case is reported as load_failed before falling back, whereas the
                // Greywhale loader only logs it.
                reportAdEvent(placement.readCode(), "load_failed", checkReq.contentId, session.businessNo)
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                return
            }
            try {
                val sdkCls = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk")
                // The !! turns a null manager or native object into an NPE, which the catch treats
                // like any other failure.
                val adManager = sdkCls.getMethod("getAdManager").invoke(null)!!
                val adNative = adManager.javaClass.getMethod("createAdNative", Activity::class.java).invoke(adManager, activity)!!
                // 2 for landscape, otherwise 1. For example, both portrait and an undefined
                // orientation give 1.
                val orientation = if (activity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) 2 else 1
                val slotCls = Class.forName("com.bytedance.sdk.openadsdk.AdSlot\$Builder")
                // Each setter's return value is chained into the next call through let. The user
                // id becomes "guest" when pangleUserId is blank.
                val slotBuilder = slotCls.newInstance()
                val slot = slotCls.getMethod("setCodeId", String::class.java).invoke(slotBuilder, placement.readAdUnitId())
                    .let { slotCls.getMethod("setUserID", String::class.java).invoke(it, session.pangleUserId.ifBlank { "guest" }) }
                    .let { slotCls.getMethod("setMediaExtra", String::class.java).invoke(it, session.extra) }
                    .let { slotCls.getMethod("setOrientation", Int::class.java).invoke(it, orientation) }
                    .let { slotCls.getMethod("build").invoke(it) }!!

                // Proxy for the load listener. Once an ad arrives, handlePangleLoadEvent attaches
                // a separate interaction listener to it.
                val callbackCls = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative\$RewardVideoAdListener")
                val pangleCallback = Proxy.newProxyInstance(
                    callbackCls.classLoader,
                    arrayOf(callbackCls)
                ) { _, method, args ->
                    handlePangleLoadEvent(placement, checkReq, session, activity, grantScopeHint, index, onComplete, method, args)
                }

                // getMethod needs exact parameter types, so the lookup uses the runtime class of
                // the built slot together with the callback interface.
                adNative.javaClass.getMethod("loadRewardVideoAd", slot.javaClass, callbackCls)
                    .invoke(adNative, slot, pangleCallback)
            } catch (t: Throwable) {
                Log.w("ContentAccessAdHelper", "showPangleRewardedAd failed", t)
                // Reflection or SDK failures are reported as load_failed and then fall back, just
                // like the not-ready case.
                reportAdEvent(placement.readCode(), "load_failed", checkReq.contentId, session.businessNo)
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
            }
        }
    }

    /**
     * Dispatches Greywhale listener callbacks by method name. Unmatched names do nothing, and
     * every call returns null. Showing, fallback and close handling are posted to the main
     * handler, so they run on its thread whatever thread the SDK used.
     */
    private fun handleGreywhaleEvent(
        placement: ClientAdPlacement,
        checkReq: ContentAccessTargetRequest,
        session: RewardedAccessSession,
        grayWhaleRewarded: Ref.BooleanRef,
        rewardCls: Class<*>,
        rewardInstanceRef: Ref.ObjectRef<Any?>,
        activity: Activity,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit,
        method: Method,
        args: Array<out Any?>?
    ): Any? {
        when (method.name) {
            "onVideoAdLoadSuccess" -> {
                Log.i("ContentAccessAdHelper", "灰鲸激励视频加载成功，准备展示")
                reportAdEvent(placement.readCode(), "load_success", checkReq.contentId, session.businessNo)
                // showGreywhaleAd reads the instance through rewardInstanceRef, which was set
                // before loadAd ran.
                mainHandler.post {
                    showGreywhaleAd(rewardCls, rewardInstanceRef, activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                }
            }

            "onVideoAdLoadError", "onVideoAdPlayError" -> {
                // The error object is only logged. Load and play errors take the same fallback,
                // and neither reports load_failed here.
                val errObj = args?.getOrNull(0)
                Log.w("ContentAccessAdHelper", "灰鲸激励视频广告报错: ${method.name} -> $errObj")
                mainHandler.post {
                    fallbackAfterLoad(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                }
            }

            "onVideoAdPlayStart" -> {
                reportAdEvent(placement.readCode(), "impression", checkReq.contentId, session.businessNo)
            }

            "onVideoAdClicked" -> {
                reportAdEvent(placement.readCode(), "click", checkReq.contentId, session.businessNo)
            }

            "onVideoRewarded" -> {
                Log.i("ContentAccessAdHelper", "灰鲸激励视频奖励发放回调触发")
                // Only marks the flag. Granting waits for the close callback, so a reward followed
                // by a close is the only path to the unlock query.
                grayWhaleRewarded.element = true
            }

            "onVideoAdClosed" -> {
                reportAdEvent(placement.readCode(), "close", checkReq.contentId, session.businessNo)
                mainHandler.post {
                    verifyRewardThenFinish(grayWhaleRewarded, session, onComplete, checkReq, grantScopeHint, index)
                }
            }
        }
        return null
    }

    /**
     * Checks isReady, then tries show(Activity, HashMap). If that throws for any reason, it tries
     * show(HashMap). An error from the second attempt, or from isReady, reaches the outer catch
     * and falls back to the overlay.
     */
    private fun showGreywhaleAd(
        rewardCls: Class<*>,
        rewardInstanceRef: Ref.ObjectRef<Any?>,
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) {
        try {
            val readyObj = rewardCls.getMethod("isReady").invoke(rewardInstanceRef.element)
            // A null or non-Boolean result counts as ready, so only an explicit false blocks
            // showing.
            val isReady = (readyObj as? Boolean) ?: true
            if (!isReady || activity.isFinishing || activity.isDestroyed) {
                bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                return
            }
            try {
                rewardCls.getMethod("show", Activity::class.java, HashMap::class.java)
                    .invoke(rewardInstanceRef.element, activity, null)
            } catch (t: Throwable) {
                rewardCls.getMethod("show", HashMap::class.java)
                    .invoke(rewardInstanceRef.element, null as HashMap<*, *>?)
            }
        } catch (t: Throwable) {
            Log.w("ContentAccessAdHelper", "灰鲸激励视频 show 异常", t)
            bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
        }
    }

    /**
     * With the flag set, the value passed to the completeRewardedAccess callback is ignored.
     * The grant check then runs with true and 0, and that check's onComplete ends the flow.
     * Without the flag, a toast is shown and onComplete receives false, no check result and a
     * message.
     */
    private fun verifyRewardThenFinish(
        grayWhaleRewarded: Ref.BooleanRef,
        session: RewardedAccessSession,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int
    ) {
        if (grayWhaleRewarded.element) {
            completeRewardedAccess(session) { _ ->
                checkRewardGrant(checkReq, true, grantScopeHint, index, 0, onComplete)
            }
        } else {
            ToastUtils.showShort("需要完整观看视频广告才能解锁观看哦")
            onComplete(false, null, "未完整观看激励视频广告")
        }
    }

    /**
     * Forwards to the overlay. It is used after a Greywhale load or play error and after a Pangle
     * show failure.
     */
    private fun fallbackAfterLoad(
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) {
        bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
    }

    internal fun handleSdkCallback(
        placement: ClientAdPlacement,
        checkReq: ContentAccessTargetRequest,
        session: RewardedAccessSession,
        pangleRewarded: Ref.BooleanRef,
        grantScopeHint: String,
        index: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit,
        p: Any?,
        m: Method,
        a: Array<out Any?>?
    ): Any? {
        // Adds no logic of its own. The proxy argument p is passed along and is not used
        // downstream.
        return handlePangleRewardEvent(placement, checkReq, session, pangleRewarded, grantScopeHint, index, onComplete, p, m, a)
    }

    /**
     * onError reports the failure and falls back on the main handler, and onRewardVideoAdLoad
     * wires up and shows the ad; other names are ignored. Exceptions thrown here propagate out of
     * the proxy call to the SDK caller, not to the loader's catch.
     */
    private fun handlePangleLoadEvent(
        placement: ClientAdPlacement,
        checkReq: ContentAccessTargetRequest,
        session: RewardedAccessSession,
        activity: Activity,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit,
        method: Method,
        args: Array<out Any?>?
    ): Any? {
        when (method.name) {
            "onError" -> {
                // Arguments 0 and 1 are logged as they come and are not interpreted.
                Log.w("ContentAccessAdHelper", "Pangle 激励视频错误: ${args?.getOrNull(0)} ${args?.getOrNull(1)}")
                reportAdEvent(placement.readCode(), "load_failed", checkReq.contentId, session.businessNo)
                mainHandler.post {
                    fallbackAfterError(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                }
            }

            "onRewardVideoAdLoad" -> {
                val ad = args?.getOrNull(0)
                // A null ad or a dead activity is reported as load_failed. The overlay is posted
                // to the main handler, and the method returns before any listener is built.
                if (ad == null || activity.isFinishing || activity.isDestroyed) {
                    reportAdEvent(placement.readCode(), "load_failed", checkReq.contentId, session.businessNo)
                    mainHandler.post {
                        bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                    }
                    return null
                }

                // A fresh flag for each loaded ad, shared only with this ad's interaction handler.
                val pangleVerified = Ref.BooleanRef()
                val interactionCls = Class.forName("com.bytedance.sdk.openadsdk.TTRewardVideoAd\$RewardAdInteractionListener")
                val handler = ApexAdxProxyHandler(placement, checkReq, session, pangleVerified, grantScopeHint, index, onComplete)
                val interactionListener = Proxy.newProxyInstance(
                    interactionCls.classLoader,
                    arrayOf(interactionCls),
                    handler
                )

                // The listener is attached before the show is posted, so reward and close
                // callbacks from that show reach the handler.
                ad.javaClass.getMethod("setRewardAdInteractionListener", interactionCls).invoke(ad, interactionListener)

                mainHandler.post {
                    showPangleAd(ad, activity, placement, session, checkReq, grantScopeHint, index, onComplete)
                }
            }
        }
        return null
    }

    /**
     * Forwards to the overlay after a Pangle onError, and runs on the main handler.
     */
    private fun fallbackAfterError(
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int,
        onComplete: (allowed: Boolean, check: ContentAccessCheckResult?, errMsg: String?) -> Unit
    ) {
        bridgeShowRewardedOverlay(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
    }

    /**
     * Any failure from showRewardVideoAd, including a missing method, is logged and falls back
     * through fallbackAfterLoad.
     */
    private fun showPangleAd(
        ad: Any,
        activity: Activity,
        placement: ClientAdPlacement,
        session: RewardedAccessSession,
        checkReq: ContentAccessTargetRequest,
        grantScopeHint: String,
        index: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit
    ) {
        try {
            ad.javaClass.getMethod("showRewardVideoAd", Activity::class.java).invoke(ad, activity)
        } catch (t: Throwable) {
            Log.e("ContentAccessAdHelper", "showRewardVideoAd failed", t)
            fallbackAfterLoad(activity, placement, session, checkReq, grantScopeHint, index, onComplete)
        }
    }

    /**
     * Handles the interaction callbacks of one ad: clicks, impressions and video errors are
     * reported, reward callbacks set the flag, and onAdClose settles the outcome.
     */
    private fun handlePangleRewardEvent(
        placement: ClientAdPlacement,
        checkReq: ContentAccessTargetRequest,
        session: RewardedAccessSession,
        pangleRewarded: Ref.BooleanRef,
        grantScopeHint: String,
        index: Int,
        onComplete: (Boolean, ContentAccessCheckResult?, String?) -> Unit,
        p: Any?,
        m: Method,
        a: Array<out Any?>?
    ): Any? {
        when (m.name) {
            "onAdVideoBarClick" -> reportAdEvent(placement.readCode(), "click", checkReq.contentId, session.businessNo)
            "onAdShow" -> reportAdEvent(placement.readCode(), "impression", checkReq.contentId, session.businessNo)
            "onRewardArrived", "onRewardVerify" -> {
                // For example, a first argument of true sets the flag, while false, null or a
                // non-Boolean leaves it unchanged. A later true from either reward callback
                // therefore still counts.
                if (a?.getOrNull(0) == true) {
                    pangleRewarded.element = true
                }
            }
            "onVideoError" -> reportAdEvent(placement.readCode(), "load_failed", checkReq.contentId, session.businessNo)
            "onAdClose" -> {
                // Unlike the Greywhale close, this runs on the SDK's calling thread without a
                // post. The no-reward case still runs the grant check, passing false, instead of
                // showing a toast.
                if (pangleRewarded.element) {
                    completeRewardedAccess(session) { _ ->
                        checkRewardGrant(checkReq, true, grantScopeHint, index, 0, onComplete)
                    }
                } else {
                    checkRewardGrant(checkReq, false, grantScopeHint, index, 0, onComplete)
                }
            }
        }
        return null
    }
}
