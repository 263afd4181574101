/*
 * Decides, for each ad slot a screen asks for, whether and how to show an ad, and drives the
 * caller's continuation callback when the flow ends. Each public entry first checks that the
 * activity is alive, then calls resolvePlacement, which reads placementCache or requests the slot
 * list from ApiService.getClientAdConfig and refills the cache. The resolved placement is gated by isVipFree and by
 * the per-day counter in isFreqLimitReached. It is then sent either to a direct renderer here (a
 * dialog or inflated view with a countdown) or to a provider bootstrap with a loader object.
 * Direct renderers bump the day counter through dispatchRecordImpression and send exposure, click, skip
 * and close events through reportEvent.
 */
package ad.apex

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import app.ads.ClientAdEvent
import app.ads.ClientAdPlacement
import app.ads.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import cn.calsavel.vod.R
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import app.auth.PlaybackConfig
import app.auth.Retrofit2Utils
import kotlin.jvm.internal.Ref

/**
 * 统一广告管理器
 *
 * 按后台广告位配置分发到自研直投素材或穿山甲、灰鲸、ApexAdx 等 SDK。
 */
object UnifiedAdManager {

    /*
     * Holds small function objects that turn zero-argument and Boolean-argument calls into calls to
     * dispatchPostCallbackOnce. Each carries a shared Ref.BooleanRef and a ResultCallback, while
     * NoOpAction does nothing when invoked.
     */

    private object NoOpAction : () -> Unit {
        override fun invoke() {
        }
    }

    private class EnableFlagAction(
        private val pending: Ref.BooleanRef,
        private val callback: ResultCallback
    ) : () -> Unit {
        /**
         * Always passes true, so this action is the success path when the caller supplies no flag.
         */
        override fun invoke() = dispatchPostCallbackOnce(pending, callback, true)
    }

    private class FlagSetterOne(
        private val pending: Ref.BooleanRef,
        private val callback: ResultCallback
    ) : (Boolean) -> Unit {
        override fun invoke(flag: Boolean) = dispatchPostCallbackOnce(pending, callback, flag)
    }

    private class FlagSetterTwo(
        private val pending: Ref.BooleanRef,
        private val callback: ResultCallback
    ) : (Boolean) -> Unit {
        override fun invoke(flag: Boolean) = dispatchPostCallbackOnce(pending, callback, flag)
    }

    private const val TAG = "UnifiedAdManager"

    /** 广告频控 SP 文件名 */
    private const val FREQ_SP_NAME = "unified_ad_freq"

    /**
     * Bound to the main looper; showSplashAd uses it for its timeout and to post the result
     * callback, and the provider loaders post their view work and callbacks through it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** 缓存最近拉取的广告位配置 */
    private val placementCache = ConcurrentHashMap<String, ClientAdPlacement>()

    /**
     * 全屏广告统一入口：拉取后台配置 -> 按来源分发到自研直投或 SDK。
     *
     * - VIP 免广告或达到每日频次上限时直接放行
     * - 无可用广告时直接回调 onFinish
     *
     * @param placementCode 广告位编码，优先按编码精确匹配；未命中时按 scene 匹配
     */
    @JvmStatic
    fun showFullscreenAd(
        activity: Activity,
        placementCode: String = "",
        business: String = "long_video",
        onFinish: () -> Unit,
    ) {
        // A finishing or destroyed activity cannot host a dialog, so the caller is released at
        // once without fetching configuration.
        if (activity.isFinishing || activity.isDestroyed) {
            onFinish()
            return
        }
        // The callback runs after the network round trip, or synchronously on a cache hit, so the
        // activity may have finished by then; the direct renderer checks that state again.
        resolvePlacement(placementCode, business, "fullscreen") { placement ->
            if (placement == null) {
                onFinish()
                return@resolvePlacement
            }
            // Skipping for VIP needs both the placement flag and PlaybackConfig.isEnabled(); see
            // isVipFree.
            if (isVipFree(placement)) {
                Log.d(TAG, "VIP 会员免看全屏广告")
                onFinish()
                return@resolvePlacement
            }
            // 频控判断：已达到每日展示上限则跳过
            if (isFreqLimitReached(placement)) {
                Log.d(TAG, "全屏广告达到每日频次上限: ${placement.dailyLimit}")
                onFinish()
                return@resolvePlacement
            }
            when {
                // Order matters here. isDirectAd is also true for any placement with a non-blank
                // materialUrl, so a provider placement that carries its own material is rendered
                // directly and never reaches the provider branches below.
                isDirectAd(placement) ->
                    dispatchDirectFullscreen(activity, placement, onFinish)
                // Provider codes compare case-insensitively. Each SDK branch also needs that
                // bootstrap's isSdkPresent(); otherwise control falls to the else branch and the
                // caller proceeds with no ad.
                placement.providerCode.equals("csj", true) && PangleBootstrap.isSdkPresent() ->
                    showCsjFullscreen(activity, placement, onFinish)
                placement.providerCode.equals("greywhale", true) && GreywhaleBootstrap.isSdkPresent() ->
                    showGreywhaleInterstitial(activity, placement, onFinish)
                placement.providerCode.equals("apexadx", true) && ApexAdxBootstrap.isSdkPresent() ->
                    showApexAdxInterstitial(activity, placement, onFinish)
                else -> {
                    Log.i(TAG, "无可用全屏广告，平滑放行")
                    onFinish()
                }
            }
        }
    }

    /**
     * 插屏广告统一入口。
     * 缺少 SDK 或后台未配置时直接回调 onDismiss。
     */
    @JvmStatic
    fun showInterstitialAd(
        activity: Activity,
        placementCode: String = "",
        business: String = "long_video",
        onDismiss: () -> Unit = {},
    ) {
        // Same liveness check as the fullscreen entry; onDismiss defaults to a no-op, so callers
        // may omit it.
        if (activity.isFinishing || activity.isDestroyed) {
            onDismiss()
            return
        }
        resolvePlacement(placementCode, business, "interstitial") { placement ->
            if (placement == null || isVipFree(placement) || isFreqLimitReached(placement)) {
                // Null, VIP-free and capped placements all end the same way, with one onDismiss
                // call and no event reported.
                onDismiss()
                return@resolvePlacement
            }
            when {
                // Unlike the fullscreen entry there is no csj branch, so a csj placement without
                // direct material ends in onDismiss.
                isDirectAd(placement) ->
                    showDirectInterstitial(activity, placement, onDismiss)
                placement.providerCode.equals("greywhale", true) && GreywhaleBootstrap.isSdkPresent() ->
                    showGreywhaleInterstitial(activity, placement, onDismiss)
                placement.providerCode.equals("apexadx", true) && ApexAdxBootstrap.isSdkPresent() ->
                    showApexAdxInterstitial(activity, placement, onDismiss)
                else -> onDismiss()
            }
        }
    }

    /**
     * 横幅广告统一入口。
     * 无可用广告或后台未配置时隐藏容器。
     */
    @JvmStatic
    fun showBannerAd(
        activity: Activity,
        group: ViewGroup?,
        placementCode: String = "",
        business: String = "long_video",
        onFinish: (() -> Unit)? = null,
    ) {
        // With no container or a dead activity, the method returns without touching any view and
        // without calling onFinish.
        if (group == null || activity.isFinishing || activity.isDestroyed) return
        resolvePlacement(placementCode, business, "banner") { placement ->
            if (placement == null || isVipFree(placement) || isFreqLimitReached(placement)) {
                // Children are removed as well as hidden, so a banner from an earlier call cannot
                // reappear if the container is later made visible.
                group.visibility = View.GONE
                group.removeAllViews()
                return@resolvePlacement
            }
            when {
                isDirectAd(placement) ->
                    dispatchDirectBanner(activity, group, placement, onFinish)
                // There is no isSdkPresent check here because showCsjBanner itself falls back to
                // direct material, or hides the container, when the SDK is absent.
                placement.providerCode.equals("csj", true) ->
                    showCsjBanner(activity, group, placement, onFinish)
                placement.providerCode.equals("greywhale", true) && GreywhaleBootstrap.isSdkPresent() ->
                    showGreywhaleBanner(activity, group, placement, onFinish)
                placement.providerCode.equals("apexadx", true) && ApexAdxBootstrap.isSdkPresent() ->
                    showApexAdxBanner(activity, group, placement, onFinish)
                else -> group.visibility = View.GONE
            }
        }
    }

    /**
     * 开屏广告统一入口。
     * 8 秒内未完成时兜底回调失败，回调只触发一次且在主线程执行。
     */
    @JvmStatic
    @JvmOverloads
    fun showSplashAd(
        activity: Activity,
        container: ViewGroup,
        placementCode: String = "",
        business: String = "all",
        callback: ResultCallback,
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            callback.onResult(false)
            return
        }
        // Local flag shared by the timeout runnable and every completion path; the first call to
        // completeSplash wins and later calls are ignored.
        var completed = false

        fun completeSplash(success: Boolean) {
            if (completed) return
            completed = true
            // The result is always delivered through mainHandler, whichever thread the provider or
            // network callback ran on.
            mainHandler.post { callback.onResult(success) }
        }

        // The timeout runnable is never removed. After a normal completion it still fires at 8000
        // ms, finds completed set and does nothing. Example: a provider reports success at 3 s,
        // completeSplash(true) posts onResult(true), and the runnable at 8 s exits.
        mainHandler.postDelayed({
            if (!completed) {
                Log.w(TAG, "showSplashAd timeout fallback triggered")
                completeSplash(false)
            }
        }, 8000L)
        // business defaults to "all" here, so resolvePlacement makes no second all-business
        // request.
        resolvePlacement(placementCode, business, "splash") { placement ->
            if (placement == null) {
                completeSplash(false)
                return@resolvePlacement
            }
            if (!isVipFree(placement) && !isFreqLimitReached(placement)) {
                when {
                    // A direct placement without a material URL is not rendered here; it falls to
                    // the provider checks, and to completeSplash(false) if none of them matches.
                    isDirectAd(placement) && placement.materialUrl.isNotBlank() ->
                        showDirectSplash(activity, container, placement) { completeSplash(true) }
                    placement.providerCode.equals("greywhale", true) && GreywhaleBootstrap.isSdkPresent() ->
                        showGreywhaleSplash(activity, container, placement) { success -> completeSplash(success) }
                    placement.providerCode.equals("apexadx", true) && ApexAdxBootstrap.isSdkPresent() ->
                        showApexAdxSplash(activity, container, placement) { success -> completeSplash(success) }
                    else -> completeSplash(false)
                }
                // From here the dispatched renderer owns completion; the shared completeSplash
                // ensures a single callback even if both the renderer and the timeout report.
                return@resolvePlacement
            }
            // Reached only for VIP-free or capped placements; both predicates are evaluated again
            // just for this log line.
            Log.d(TAG, "开屏广告跳过: vipFree=${isVipFree(placement)}, limitExceeded=${isFreqLimitReached(placement)}")
            completeSplash(false)
        }
    }

    /** 激励视频广告位的开关状态：优先按编码查缓存，否则取缓存中的激励视频广告位 */
    @JvmStatic
    fun isRewardVideoEnabled(placementCode: String?): Boolean {
        // Null and blank codes both become the empty string, which skips the direct cache lookup.
        val code = placementCode?.trim() ?: ""
        if (code.isNotEmpty()) {
            placementCache[code]?.let { return it.isVipFreeAd() }
        }
        // The fallback scans the cache in ConcurrentHashMap iteration order, so with several
        // reward_video entries it is not defined which one answers. With no match the result is
        // false.
        val placement = placementCache.values.firstOrNull { it.sceneType.equals("reward_video", true) }
        return placement?.isVipFreeAd() ?: false
    }

    /**
     * True only when the placement is non-null, its isVipFreeAd() is true and
     * PlaybackConfig.isEnabled() is true. A null placement counts as not free, so callers go on to
     * the frequency check.
     */
    @JvmStatic
    fun isVipFree(placement: ClientAdPlacement?): Boolean {
        if (placement == null) return false
        return placement.isVipFreeAd() && PlaybackConfig.isEnabled()
    }

    /**
     * 拉起短剧：优先自研直投素材，其次灰鲸短视频组件，最后打开本地短剧页
     */
    @JvmStatic
    fun showShortDrama(
        activity: Activity,
        placementCode: String = "",
        business: String = "short_drama",
    ) {
        // There is no callback parameter, so a dead activity simply ends the call.
        if (activity.isFinishing || activity.isDestroyed) return
        resolvePlacement(placementCode, business, "short_video") { placement ->
            val finalPlacement = placement ?: ClientAdPlacement(
                code = "short_video",
                sceneType = "short_video",
                materialExtra = "精选短剧"
            )
            // A click is reported before anything is shown, using the resolved code or
            // "short_video" when nothing resolved. This flow applies no VIP or frequency check.
            reportEvent(finalPlacement.readCode(), "click", businessNo = "")
            
            // 判断是否有直投物料
            if (isDirectAd(placement) && !placement?.materialUrl.isNullOrBlank()) {
                // The empty completion lambda means nothing happens after the direct dialog
                // closes.
                dispatchDirectFullscreen(activity, placement!!) {
                    // 全屏结束
                }
            } else {
                // 尝试拉起灰鲸短视频组件
                var handled = false
                if (GreywhaleBootstrap.isSdkPresent()) {
                    try {
                        // The SDK entry is found by reflection, after isSdkPresent confirms the
                        // SDK, so this object has no compile-time link to the provider library.
                        val sdkClass = Class.forName("com.hzhj.openads.HJAdsSdk")
                        // Takes the first public method whose name contains ShortVideo or
                        // ContentVideo, ignoring case, in the order Class.methods returns them. It
                        // is called as a static method with the activity and the placement's ad
                        // unit id. A mismatched signature throws and lands in the catch.
                        val m = sdkClass.methods.firstOrNull { it.name.contains("ShortVideo", true) || it.name.contains("ContentVideo", true) }
                        if (m != null) {
                            m.invoke(null, activity, finalPlacement.readAdUnitId())
                            handled = true
                            reportEvent(finalPlacement.readCode(), "exposure", businessNo = "")
                            // Success leaves the whole callback, so the local screen below opens
                            // only when no method matched or the call threw.
                            return@resolvePlacement
                        }
                    } catch (e: Throwable) {
                        Log.w(TAG, "灰鲸短视频组件拉取异常: ${e.message}")
                    }
                }
                if (!handled) {
                    try {
                        // The local short-drama screen is also looked up by class name. If the
                        // class is absent or the start fails, the user only sees a toast and no
                        // exposure is reported.
                        val i = Intent(activity, Class.forName("cn.calsavel.vod.ui.shortdrama.ShortDramaActivity"))
                        activity.startActivity(i)
                        reportEvent(finalPlacement.readCode(), "exposure", businessNo = "")
                    } catch (e: Throwable) {
                        ToastUtils.showShort("已为您开启精选短视频推荐")
                    }
                }
            }
        }
    }

    /**
     * 拉取信息流广告位，不可展示时回调 null
     */
    @JvmStatic
    fun loadFeedAd(
        activity: Activity,
        placementCode: String = "",
        business: String = "short_drama",
        onLoaded: (ClientAdPlacement?) -> Unit,
    ) {
        // Unlike the other entries there is no activity liveness check. A null result tells the
        // caller not to render a feed item, and nothing is recorded or reported here.
        resolvePlacement(placementCode, business, "feed") { placement ->
            if (placement == null || isVipFree(placement) || isFreqLimitReached(placement)) {
                onLoaded(null)
                return@resolvePlacement
            }
            onLoaded(placement)
        }
    }

    /** 记录广告展示计数（频控统计） */
    internal fun dispatchRecordImpression(placementCode: String) {
        // Blank codes are never counted; for them, isFreqLimitReached reads a key this object
        // never writes, so the count stays zero.
        if (placementCode.isBlank()) return
        // The day string follows the device clock and default time zone, so counts restart at
        // local midnight under a new key. Keys from earlier days stay in the preferences file.
        val dateKey = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val key = "${placementCode}_${dateKey}"
        val sp = SPUtils.getInstance(FREQ_SP_NAME)
        // Example: with a count of 2 for code A today this writes 3, and a dailyLimit of 3 then
        // makes isFreqLimitReached true.
        sp.put(key, sp.getInt(key, 0) + 1)
    }
    /** 上报广告事件到服务端（自研广告统计） */
    @JvmStatic
    fun reportEvent(placementCode: String, eventType: String, reason: Int = 0, businessNo: String = "") {
        // Events without a code are dropped silently.
        if (placementCode.isBlank()) return
        // Fire-and-forget: success is ignored and failures are only logged, so callers never wait
        // on the outcome of reporting.
        createVodService().reportAdPlacementEvents(
            ClientAdEvent(placementCode, eventType, reason, businessNo)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { t -> Log.w(TAG, "reportEventAsync($eventType) failed: ${t.message}") }
            )
    }

    // ===== 结果回调 =====

    interface ResultCallback {
        /**
         * Single-method callback so Java callers can use showSplashAd. success is false on every
         * skip, failure and timeout path.
         */
        fun onResult(success: Boolean)
    }

    /** The splash result once, as completeSplash in showSplashAd: the first call sets pending and posts. */
    private fun dispatchPostCallbackOnce(pending: Ref.BooleanRef, callback: ResultCallback, flag: Boolean) {
        if (pending.element) return
        pending.element = true
        mainHandler.post { callback.onResult(flag) }
    }

    // ===== 广告位解析 =====

    /**
     * 解析广告位，优先缓存 -> by-code -> by-scene -> 兜底；未命中且 business 不是 all 时按 all 重新拉取
     */
    @JvmStatic
    fun resolvePlacement(
        placementCode: String,
        business: String,
        scene: String,
        onResult: (ClientAdPlacement?) -> Unit,
    ) {
        val trimmedCode = placementCode.trim()
        // A blank code, a code equal to the scene, or any generic scene name counts as no code:
        // the cache is skipped and no code is sent. Example: placementCode "banner" with scene
        // "banner" gives useSceneOnly true, so codeParam below is null.
        val useSceneOnly = trimmedCode.isEmpty() ||
                trimmedCode.equals(scene, true) ||
                trimmedCode in listOf("fullscreen", "interstitial", "banner", "feed", "short_video", "splash", "patch")
        // 命中本地缓存直接返回
        if (trimmedCode.isNotEmpty() && !useSceneOnly) {
            // Only specific codes read the cache. On a hit the callback runs synchronously with no
            // request, so a cached entry is used until a later response overwrites it.
            placementCache[trimmedCode]?.let { onResult(it); return }
        }
        // 从接口返回的列表中匹配广告位
        fun resolveFromList(list: List<ClientAdPlacement>): ClientAdPlacement? {
            // 1. 指定了 placementCode 时先精确匹配 code
            return if (trimmedCode.isNotEmpty()) {
                // With a code, matching tries the exact readCode, then an entry whose sceneType
                // equals scene, then a custom entry for interstitial or else the first entry.
                // Example: list [banner A, custom B] with an unknown code gives B for scene
                // interstitial and A for scene feed. Without a code the first step is skipped. An
                // interstitial with neither kind of entry gives null.
                list.firstOrNull { it.readCode() == trimmedCode }
                    // 2. 回退到 scene
                    ?: list.firstOrNull { it.sceneType.equals(scene, true) }
                    // 3. 插屏回退 custom，其余取第一个
                    ?: if (scene.equals("interstitial", true)) list.firstOrNull { it.sceneType.equals("custom", true) } else list.firstOrNull()
            } else {
                // 未指定 code → 走 scene
                list.firstOrNull { it.sceneType.equals(scene, true) }
                    ?: if (scene.equals("interstitial", true)) list.firstOrNull { it.sceneType.equals("custom", true) } else list.firstOrNull()
            }
        }

        // A scene-only request sends no code, so the server filters by business and scene alone.
        val codeParam = if (useSceneOnly) null else trimmedCode
        val sceneParam = scene.ifEmpty { null }
        // A blank business is sent as "all".
        val bizParam = business.ifBlank { "all" }
        // The first request filters by business, scene and optional code; its response fills the
        // cache and feeds resolveFromList.
        createVodService().getClientAdConfig("app", bizParam, sceneParam, codeParam)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    val list = result?.data ?: emptyList()
                    // Every entry with a non-blank code is cached, not only the match, so later
                    // specific-code calls for those placements resolve without a request.
                    list.forEach { c -> if (c.readCode().isNotBlank()) placementCache[c.readCode()] = c }
                    val matched = resolveFromList(list)
                    // Only a null match triggers the retry. Since resolveFromList falls back to
                    // the first entry for most scenes, this mainly happens with an empty list or
                    // an interstitial that has neither a scene nor a custom entry.
                    if (matched == null && business != "all") {
                        // The retry keeps scene and code but forces business "all". Its entries
                        // are not cached, and its match ignores the code: first entry of the
                        // scene, else first entry of any kind. Example: an empty short_drama
                        // response followed by an all list [splash S] for scene feed returns S.
                        createVodService().getClientAdConfig("app", "all", sceneParam, codeParam)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { fallback ->
                                    val fallbackList = fallback?.data ?: emptyList()
                                    val fallbackMatched = fallbackList.firstOrNull { it.sceneType.equals(scene, true) }
                                        ?: fallbackList.firstOrNull()
                                    Log.d(TAG, "resolvePlacement fallback all: scene=$scene matched=${fallbackMatched?.readCode()}")
                                    onResult(fallbackMatched)
                                },
                                { onResult(null) }
                            )
                        // Leaves the first subscribe lambda so that only the retry calls onResult.
                        return@subscribe
                    }
                    Log.d(TAG, "resolvePlacement: scene=$scene, code=$trimmedCode, business=$business, matched=${matched?.readCode()}")
                    onResult(matched)
                },
                { t ->
                    Log.w(TAG, "resolvePlacement failed: ${t.message}")
                    // Network or parsing errors resolve to null, which every entry treats as no
                    // ad.
                    onResult(null)
                }
            )
    }

    /** 按编码获取缓存广告位，未命中时取激励视频广告位 */
    @JvmStatic
    fun getCachedPlacement(placementCode: String?): ClientAdPlacement? {
        // Same lookup as isRewardVideoEnabled, but returns the placement itself, or null when
        // nothing cached matches.
        val trimmed = placementCode?.trim() ?: ""
        if (trimmed.isNotEmpty()) {
            placementCache[trimmed]?.let { return it }
        }
        return placementCache.values.firstOrNull { it.sceneType.equals("reward_video", true) }
    }

    // ===== 私有渲染方法 =====

    private fun showGreywhaleSplash(activity: Activity, container: ViewGroup, placement: ClientAdPlacement, onFinish: (Boolean) -> Unit) {
        // Provider flows hand a loader object to the bootstrap's initialize. This method never
        // calls onFinish itself; it only passes it into the loader.
        GreywhaleBootstrap.initialize(activity, placement, HjSplashLoader(onFinish, placement, activity, container))
    }

    /**
     * 灰鲸插屏
     */
    private fun showGreywhaleInterstitial(activity: Activity, placement: ClientAdPlacement, onFinish: () -> Unit) {
        // As with the splash, onFinish is only handed to the loader; nothing in this method calls
        // it.
        GreywhaleBootstrap.initialize(activity, placement, HjInterstitialLoader(placement, activity, onFinish))
    }

    /**
     * 灰鲸横幅
     */
    private fun showGreywhaleBanner(activity: Activity, group: ViewGroup, placement: ClientAdPlacement, onFinish: (() -> Unit)?) {
        GreywhaleBootstrap.initialize(activity, placement, HjBannerLoader(placement, activity, group, onFinish))
    }

    private fun showApexAdxInterstitial(activity: Activity, placement: ClientAdPlacement, onFinish: () -> Unit) {
        // The ApexAdx variants mirror the greywhale ones, passing placement, activity and callback
        // into an Apex loader for ApexAdxBootstrap.initialize.
        ApexAdxBootstrap.initialize(activity, placement, ApexInterstitialLoader(placement, activity, onFinish))
    }

    private fun showApexAdxBanner(activity: Activity, group: ViewGroup, placement: ClientAdPlacement, onFinish: (() -> Unit)?) {
        ApexAdxBootstrap.initialize(activity, placement, ApexBannerLoader(placement, activity, group, onFinish))
    }

    private fun showApexAdxSplash(activity: Activity, container: ViewGroup, placement: ClientAdPlacement, onResult: (Boolean) -> Unit) {
        ApexAdxBootstrap.initialize(activity, placement, ApexSplashLoader(onResult, placement, activity, container))
    }

    /**
     * 穿山甲横幅：SDK 不可用时回退自研直投素材
     */
    private fun showCsjBanner(
        activity: Activity,
        group: ViewGroup,
        placement: ClientAdPlacement,
        onFinish: (() -> Unit)?,
    ) {
        // The fallback checks only materialUrl, not sourceType. Without material the container is
        // hidden and onFinish is not called.
        if (!PangleBootstrap.isSdkPresent()) {
            if (!placement.materialUrl.isBlank()) dispatchDirectBanner(activity, group, placement, onFinish)
            else group.visibility = View.GONE
            return
        }
        val app = activity.application
        // The Pangle bootstrap receives the Application, while the loader keeps the activity and
        // the container.
        PangleBootstrap.initialize(app, placement, CsjBannerLoader(placement, activity, group, onFinish))
    }

    /**
     * 穿山甲全屏：SDK 不可用时回退自研直投素材
     */
    private fun showCsjFullscreen(activity: Activity, placement: ClientAdPlacement, onFinish: () -> Unit) {
        // showFullscreenAd already checks SDK presence before calling here. If the SDK is absent
        // anyway, missing material still calls onFinish so the caller proceeds.
        if (!PangleBootstrap.isSdkPresent()) {
            if (!placement.materialUrl.isBlank()) dispatchDirectFullscreen(activity, placement, onFinish)
            else onFinish()
            return
        }
        val app = activity.application
        PangleBootstrap.initialize(app, placement, CsjFullScreenVideoLoader(placement, activity, onFinish))
    }

    /**
     * 自研直投全屏广告：展示后台配置的图片/视频素材，带倒计时跳过。
     */
    internal fun dispatchDirectFullscreen(activity: Activity, placement: ClientAdPlacement, onFinish: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) {
            onFinish()
            return
        }
        try {
            // Full-screen black theme with no title bar; the inflated layout fills the whole
            // window.
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val root = LayoutInflater.from(activity).inflate(R.layout.layout_direct_fullscreen_ad, null)
            dialog.setContentView(root)
            // Neither back presses nor outside touches close it, so the dialog ends only when the
            // countdown runs out or the skip label is tapped; both paths call onFinish.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            val videoView = root.findViewById<VideoView>(R.id.vvMaterial)
            val ivMaterial = root.findViewById<ImageView>(R.id.ivMaterial)
            val tvBadge = root.findViewById<TextView>(R.id.tvBadge)
            val tvCountdown = root.findViewById<TextView>(R.id.tvCountdown)
            val tvAdTitle = root.findViewById<TextView>(R.id.tvAdTitle)
            val tvAdDesc = root.findViewById<TextView>(R.id.tvAdDesc)
            val btnAdAction = root.findViewById<TextView>(R.id.btnAdAction)

            tvBadge.text = placement.readBadgeText().ifBlank { "广告" }
            if (placement.materialExtra.isNotBlank()) tvAdTitle.text = placement.materialExtra

            // Counts as video if the type says so or the URL contains .mp4 or .m3u8 anywhere,
            // ignoring case; everything else is loaded as an image. The other direct renderers use
            // the same rule.
            val isVideo = placement.materialType.equals("video", ignoreCase = true) ||
                placement.materialUrl.contains(".mp4", ignoreCase = true) ||
                placement.materialUrl.contains(".m3u8", ignoreCase = true)

            if (isVideo) {
                ivMaterial.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                try {
                    videoView.setVideoURI(Uri.parse(placement.materialUrl))
                    // The material loops because the countdown, not the video length, decides when
                    // the ad ends.
                    videoView.setOnPreparedListener { mp ->
                        mp.isLooping = true
                        mp.start()
                    }
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog; the countdown keeps running and still closes the ad.
                    videoView.setOnErrorListener { _, what, extra ->
                        Log.w(TAG, "自建全屏视频播放失败: what=$what, extra=$extra")
                        true
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "启动自建全屏视频异常", t)
                }
            } else {
                videoView.visibility = View.GONE
                ivMaterial.visibility = View.VISIBLE
                // The image is loaded through Glide bound to the activity.
                Glide.with(activity).load(placement.materialUrl).fitCenter().into(ivMaterial)
            }

            // Counted and reported before the dialog is shown. If show() then throws, the
            // impression still counts and the catch calls onFinish.
            dispatchRecordImpression(placement.readCode())
            reportEvent(placement.readCode(), "exposure")

            // Non-positive server values fall back to 5 s in total and 3 s before skipping is
            // allowed.
            val totalSec = if (placement.durationSeconds > 0) placement.durationSeconds else 5
            val skipAfterSec = if (placement.skipSeconds > 0) placement.skipSeconds else 3
            var canSkip = false
            var countDownTimer: CountDownTimer? = null

            // Ticks once per second across totalSec; totalSec 5 gives 5000 ms.
            countDownTimer = object : CountDownTimer((totalSec * 1000).toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Rounds the time left up to whole seconds. With totalSec 5 and skipAfterSec
                    // 3, a tick at 4998 ms gives remainSec 5, elapsed 0 and a wait of 3. A tick at
                    // 1990 ms gives remainSec 2 and elapsed 3, so skipping is allowed. If
                    // skipAfterSec is at least totalSec, no tick allows it and only onFinish does.
                    val remainSec = ((millisUntilFinished + 999) / 1000).toInt()
                    val elapsed = totalSec - remainSec
                    if (elapsed >= skipAfterSec) {
                        canSkip = true
                        tvCountdown.text = "跳过"
                    } else {
                        canSkip = false
                        val wait = skipAfterSec - elapsed
                        tvCountdown.text = "跳过 $wait"
                    }
                }

                // When the timer runs out the ad closes by itself, without reporting skip or close
                // events.
                override fun onFinish() {
                    canSkip = true
                    tvCountdown.text = "跳过"
                    try {
                        if (isVideo) videoView.stopPlayback()
                        dialog.dismiss()
                    } catch (_: Throwable) {}
                    // 调用外层回调，而非 CountDownTimer.onFinish 本身
                    onFinish.invoke()
                }
            }.start()

            // A skip cancels the timer first so its onFinish cannot call the caller a second time;
            // both skip and close are then reported.
            tvCountdown.setOnClickListener {
                if (canSkip) {
                    countDownTimer?.cancel()
                    reportEvent(placement.readCode(), "skip")
                    reportEvent(placement.readCode(), "close")
                    try {
                        if (isVideo) videoView.stopPlayback()
                        dialog.dismiss()
                    } catch (_: Throwable) {}
                    onFinish()
                } else {
                    ToastUtils.showShort("观看 $skipAfterSec 秒后可跳过")
                }
            }

            // One handler serves all clickable views. It reports the click and opens the target,
            // but leaves the dialog and countdown running.
            val clickHandler = View.OnClickListener {
                reportEvent(placement.readCode(), "click")
                handleAdClick(activity, placement)
            }
            ivMaterial.setOnClickListener(clickHandler)
            videoView.setOnClickListener(clickHandler)
            // The root is clickable too, so taps that no child handles count as ad clicks.
            root.setOnClickListener(clickHandler)
            btnAdAction.setOnClickListener(clickHandler)

            dialog.show()
        } catch (t: Throwable) {
            // Any failure while building or showing the dialog releases the caller through
            // onFinish.
            Log.e(TAG, "showDirectFullscreenDialog error", t)
            onFinish()
        }
    }

    /**
     * 自研直投横幅：渲染后台配置的图片素材，带关闭按钮。
     */
    internal fun dispatchDirectBanner(activity: Activity, group: ViewGroup, placement: ClientAdPlacement, onFinish: (() -> Unit)?) {
        try {
            // The old content is cleared first so repeated calls do not stack banners.
            group.removeAllViews()
            // Inflated with the group as parent for layout params, but attached only at the end,
            // after every listener is set.
            val root = LayoutInflater.from(activity).inflate(R.layout.layout_direct_banner_ad, group, false)
            val ivMaterial = root.findViewById<ImageView>(R.id.ivMaterial)
            val tvBadge = root.findViewById<TextView>(R.id.tvBadge)
            val tvAdTitle = root.findViewById<TextView>(R.id.tvAdTitle)
            val btnAdAction = root.findViewById<TextView>(R.id.btnAdAction)
            val ivClose = root.findViewById<ImageView>(app.jianpian4k.android.R.id.ivClose)

            tvBadge.text = placement.readBadgeText().ifBlank { "广告" }
            if (placement.materialExtra.isNotBlank()) tvAdTitle.text = placement.materialExtra

            Glide.with(activity).load(placement.materialUrl).centerCrop().into(ivMaterial)

            // Exposure and the day count are recorded when the view is built, before it is
            // attached.
            dispatchRecordImpression(placement.readCode())
            reportEvent(placement.readCode(), "exposure")

            // Closing is the only path that calls onFinish; a banner that simply stays on screen
            // never calls it.
            ivClose.setOnClickListener {
                reportEvent(placement.readCode(), "close")
                group.removeAllViews()
                group.visibility = View.GONE
                onFinish?.invoke()
            }

            val clickHandler = View.OnClickListener {
                reportEvent(placement.readCode(), "click")
                handleAdClick(activity, placement)
            }
            root.setOnClickListener(clickHandler)
            btnAdAction.setOnClickListener(clickHandler)

            // Attached and shown only if every step above succeeded. On any exception the group is
            // hidden instead and onFinish is not called.
            group.addView(root)
            group.visibility = View.VISIBLE
        } catch (t: Throwable) {
            Log.e(TAG, "renderDirectBanner error", t)
            group.visibility = View.GONE
        }
    }

    /**
     * 自研直投插屏：展示后台配置的图片/视频素材，带倒计时和关闭按钮
     */
    private fun showDirectInterstitial(activity: Activity, placement: ClientAdPlacement, onFinish: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) {
            onFinish()
            return
        }
        try {
            // Default dialog theme with a transparent window background, so only the layout's own
            // content draws over the activity.
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val root = LayoutInflater.from(activity).inflate(R.layout.layout_direct_interstitial_ad, null)
            dialog.setContentView(root)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Because it is not cancelable, neither back nor outside touches close it. After
            // show(), ivClose is the only way out and the only place onFinish is called.
            dialog.setCancelable(false)

            val videoView = root.findViewById<VideoView>(R.id.vvMaterial)
            val ivMaterial = root.findViewById<ImageView>(R.id.ivMaterial)
            val tvBadge = root.findViewById<TextView>(R.id.tvBadge)
            val tvCountdown = root.findViewById<TextView>(R.id.tvCountdown)
            val tvAdTitle = root.findViewById<TextView>(R.id.tvAdTitle)
            val tvAdDesc = root.findViewById<TextView>(R.id.tvAdDesc)
            val btnAdAction = root.findViewById<TextView>(R.id.btnAdAction)
            val ivClose = root.findViewById<ImageView>(app.jianpian4k.android.R.id.ivClose)

            tvBadge.text = placement.readBadgeText().ifBlank { "广告" }
            if (placement.materialExtra.isNotBlank()) tvAdTitle.text = placement.materialExtra

            val isVideo = placement.materialType.equals("video", ignoreCase = true) ||
                placement.materialUrl.contains(".mp4", ignoreCase = true) ||
                placement.materialUrl.contains(".m3u8", ignoreCase = true)

            if (isVideo) {
                ivMaterial.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                try {
                    videoView.setVideoURI(Uri.parse(placement.materialUrl))
                    videoView.setOnPreparedListener { mp ->
                        mp.isLooping = true
                        mp.start()
                    }
                    videoView.setOnErrorListener { _, what, extra ->
                        Log.w(TAG, "自建插屏视频播放失败: what=$what, extra=$extra")
                        true
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "启动自建插屏视频异常", t)
                }
            } else {
                videoView.visibility = View.GONE
                ivMaterial.visibility = View.VISIBLE
                Glide.with(activity).load(placement.materialUrl).centerCrop().into(ivMaterial)
            }

            dispatchRecordImpression(placement.readCode())
            reportEvent(placement.readCode(), "exposure")

            // Here the duration only drives the label.
            val totalSec = if (placement.durationSeconds > 0) placement.durationSeconds else 5
            var countDownTimer: CountDownTimer? = null
            // This countdown only updates the label with the seconds left; it neither gates nor
            // triggers closing. With totalSec 5 the label counts 5, 4, 3, 2, 1 and then shows the
            // plain skip text.
            countDownTimer = object : CountDownTimer((totalSec * 1000).toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val remainSec = ((millisUntilFinished + 999) / 1000).toInt()
                    tvCountdown.text = "跳过 $remainSec"
                }

                override fun onFinish() {
                    tvCountdown.text = "跳过"
                }
            }.start()

            ivClose.setOnClickListener {
                countDownTimer?.cancel()
                reportEvent(placement.readCode(), "close")
                try {
                    if (isVideo) videoView.stopPlayback()
                    dialog.dismiss()
                } catch (_: Throwable) {}
                onFinish()
            }

            // Clicks report and open the target while the dialog stays open.
            val clickHandler = View.OnClickListener {
                reportEvent(placement.readCode(), "click")
                handleAdClick(activity, placement)
            }
            ivMaterial.setOnClickListener(clickHandler)
            videoView.setOnClickListener(clickHandler)
            btnAdAction.setOnClickListener(clickHandler)

            dialog.show()
        } catch (t: Throwable) {
            Log.e(TAG, "showDirectInterstitialDialog error", t)
            onFinish()
        }
    }

    /** 开屏：自研素材渲染（图片/视频），倒计时到期或点击跳过 */
    private fun showDirectSplash(activity: Activity, container: ViewGroup, placement: ClientAdPlacement, onFinish: () -> Unit) {
        try {
            // 填充统一布局
            val root = LayoutInflater.from(activity).inflate(R.layout.layout_direct_fullscreen_ad, container, false)
            // Reuses the fullscreen layout, but inflated into the caller's container instead of a
            // dialog.
            val videoView = root.findViewById<VideoView>(R.id.vvMaterial)
            val ivMaterial = root.findViewById<ImageView>(R.id.ivMaterial)
            val tvBadge = root.findViewById<TextView>(R.id.tvBadge)
            val tvCountdown = root.findViewById<TextView>(R.id.tvCountdown)
            val tvAdTitle = root.findViewById<TextView>(R.id.tvAdTitle)
            val btnAdAction = root.findViewById<TextView>(R.id.btnAdAction)

            tvBadge.text = placement.readBadgeText().ifBlank { "广告" }
            if (placement.materialExtra.isNotBlank()) tvAdTitle.text = placement.materialExtra

            val isVideo = placement.materialType.equals("video", ignoreCase = true) ||
                placement.materialUrl.contains(".mp4", ignoreCase = true) ||
                placement.materialUrl.contains(".m3u8", ignoreCase = true)

            if (isVideo) {
                ivMaterial.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                // Unlike the dialog renderers there is no inner try and no error listener. A
                // failure in setVideoURI goes to the outer catch, which calls onFinish.
                videoView.setVideoURI(Uri.parse(placement.materialUrl))
                videoView.setOnPreparedListener { mp ->
                    mp.isLooping = true
                    mp.start()
                }
            } else {
                videoView.visibility = View.GONE
                ivMaterial.visibility = View.VISIBLE
                Glide.with(activity).load(placement.materialUrl).centerCrop().into(ivMaterial)
            }

            // Counted and reported before the view is added to the container.
            dispatchRecordImpression(placement.readCode())
            reportEvent(placement.readCode(), "exposure")

            // 点击跳转
            val clickHandler = View.OnClickListener {
                reportEvent(placement.readCode(), "click")
                handleAdClick(activity, placement)
            }
            ivMaterial.setOnClickListener(clickHandler)
            videoView.setOnClickListener(clickHandler)
            btnAdAction.setOnClickListener(clickHandler)

            // 倒计时与关闭
            val totalSec = if (placement.durationSeconds > 0) placement.durationSeconds else 5
            // Same defaults as the fullscreen countdown: 5 s in total and skip after 3 s when the
            // server sends non-positive values; the rounding below matches it too.
            val skipAfterSec = if (placement.skipSeconds > 0) placement.skipSeconds else 3
            var canSkip = false
            var finished = false
            var countDownTimer: CountDownTimer? = null

            // Single exit for both timer end and skip. The finished flag blocks a second onFinish;
            // the function also cancels the timer and detaches the view.
            fun finishDirectSplash() {
                if (finished) return
                finished = true
                countDownTimer?.cancel()
                try {
                    if (isVideo) videoView.stopPlayback()
                    // Only this view is removed; the container keeps the visibility set below.
                    container.removeView(root)
                } catch (_: Throwable) {}
                onFinish()
            }

            countDownTimer = object : CountDownTimer((totalSec * 1000).toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val remainSec = ((millisUntilFinished + 999) / 1000).toInt()
                    val elapsedSec = totalSec - remainSec
                    if (elapsedSec >= skipAfterSec) {
                        canSkip = true
                        tvCountdown.text = "跳过"
                    } else {
                        canSkip = false
                        val wait = (skipAfterSec - elapsedSec)
                        tvCountdown.text = "跳过 $wait"
                    }
                }

                override fun onFinish() {
                    canSkip = true
                    tvCountdown.text = "跳过"
                    finishDirectSplash()
                }
            }.start()

            // Before skipAfterSec a tap only shows a toast. After it, skip and close are reported
            // and the splash finishes.
            tvCountdown.setOnClickListener {
                if (canSkip) {
                    reportEvent(placement.readCode(), "skip")
                    reportEvent(placement.readCode(), "close")
                    finishDirectSplash()
                } else {
                    ToastUtils.showShort("观看 $skipAfterSec 秒后可跳过")
                }
            }

            // Added last, so the container only ever receives a fully built view; the container is
            // also made visible.
            container.addView(root)
            container.visibility = View.VISIBLE
        } catch (t: Throwable) {
            // Any exception ends the splash flow through onFinish.
            Log.e(TAG, "showDirectSplash failed", t)
            onFinish()
        }
    }

    /** The single exit of a direct splash run by VideoCountdownTimer, as finishDirectSplash in showDirectSplash. */
    internal fun dispatchFinishDirectSplash(
        finished: Ref.BooleanRef, timerRef: Ref.ObjectRef<CountDownTimer?>, stopVideo: Boolean,
        videoView: VideoView, container: ViewGroup, view: View, onFinish: () -> Unit,
    ) {
        if (finished.element) return
        finished.element = true
        timerRef.element?.cancel()
        try {
            if (stopVideo) videoView.stopPlayback()
            container.removeView(view)
        } catch (_: Throwable) {}
        onFinish()
    }

    /** 安全调用 广告SDK show(Activity) 方法（兼容参数变种） */
    internal fun dispatchInvokeShow(target: Any, activity: Activity) {
        // Tries show overloads in a fixed order and stops at the first that resolves and runs:
        // (Activity, HashMap), (Activity, Map), (HashMap), (Map), (Activity), then no arguments.
        // Map arguments are always null. An exception thrown by a matched show also moves on to
        // the next candidate; only the final failure is logged.
        val clazz = target.javaClass
        try {
            clazz.getMethod("show", Activity::class.java, HashMap::class.java)
                .invoke(target, activity, null)
        } catch (_: Throwable) {
            try {
                clazz.getMethod("show", Activity::class.java, java.util.Map::class.java)
                    .invoke(target, activity, null)
            } catch (_: Throwable) {
                try {
                    clazz.getMethod("show", HashMap::class.java)
                        .invoke(target, null as HashMap<*,*>?)
                } catch (_: Throwable) {
                    try {
                        clazz.getMethod("show", java.util.Map::class.java)
                            .invoke(target, null as java.util.Map<*,*>?)
                    } catch (_: Throwable) {
                        try {
                            clazz.getMethod("show", Activity::class.java).invoke(target, activity)
                        } catch (_: Throwable) {
                            try {
                                clazz.getMethod("show").invoke(target)
                            } catch (t: Throwable) {
                                Log.e(TAG, "invokeShow reflection failed", t)
                            }
                        }
                    }
                }
            }
        }
    }

    // ===== 工具方法 =====

    /** 是否直投广告 */
    fun isDirectAd(placement: ClientAdPlacement?): Boolean {
        if (placement == null) return false
        // The source type is compared trimmed and lower-cased.
        val src = placement.sourceType.trim().lowercase()
        // A non-blank materialUrl alone is enough, whatever the source type, which is why the
        // entries check this before any provider code.
        return src == "custom" || src == "direct" ||
            !placement.materialUrl.isBlank()
    }

    /**
     * 自研广告点击处理
     */
    @JvmStatic
    fun handleAdClick(activity: Activity, placement: ClientAdPlacement) {
        // Only the target type is lower-cased; the URL is trimmed but otherwise passed as given.
        val targetTypeLower = placement.targetType.lowercase()
        val url = placement.targetUrl.trim()
        // A blank target does nothing; the click has already been reported by the caller.
        if (url.isBlank()) return
        try {
            // Every target type, unknown ones included, opens the URL with ACTION_VIEW from the
            // activity. A failure, such as no app for the scheme, is only logged.
            when (targetTypeLower) {
                "out_browser", "browser" -> {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(i)
                }
                else -> {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(i)
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "handleAdClick failed", t)
        }
    }

    /** 频控是否达到上限 */
    fun isFreqLimitReached(placement: ClientAdPlacement?): Boolean {
        // A dailyLimit of zero or less means no limit, and a null placement is never limited.
        if (placement == null || (placement.dailyLimit) <= 0) return false
        val dateKey = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val key = "${placement.readCode()}_${dateKey}"
        // Compares today's count written by dispatchRecordImpression: with dailyLimit 3, a count of 3
        // returns true and a count of 2 returns false.
        return SPUtils.getInstance(FREQ_SP_NAME).getInt(key, 0) >= placement.dailyLimit
    }

    /** 创建广告接口服务 */
    private fun createVodService(): ApiService {
        // A service is obtained on every call; resolvePlacement uses it up to twice per resolve,
        // and reportEvent once per event.
        return Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)
    }
}
