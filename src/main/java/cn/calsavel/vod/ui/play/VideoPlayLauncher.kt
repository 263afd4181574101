/*
 * Sends a play request for a video id to ShortDramaPlayerActivity, or through openPlayer to an
 * external link or NewPlayActivity. All three entry points go through launchPlay, which decides
 * short-drama status from the passed beans, ShortDramaIdStore and PlayCache. If none of these
 * settles it and the VodBean has no title, launchPlay fetches the detail and hands the outcome to
 * onVodResult or onVodError. Fetched results are written back to PlayCache and ShortDramaIdStore,
 * so a later launch of the same id can skip the request.
 */
package cn.calsavel.vod.ui.play

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.ads.ApiService
import cn.calsavel.vod.App
import cn.calsavel.vod.R
import cn.calsavel.vod.bean.BaseResult
import cn.calsavel.vod.bean.PlayScoreBean
import cn.calsavel.vod.bean.VodBean
import cn.calsavel.vod.ui.shortdrama.ShortDramaPlayerActivity
import com.blankj.utilcode.util.ActivityUtils
import app.auth.PlayCache
import app.auth.Retrofit2Utils
import app.auth.ShortDramaIdStore
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 视频播放入口，根据 isShortDrama() 选择目标页面。
 */
object VideoPlayLauncher {

    /**
     * 仅通过 id 播放，无 VodBean、无 context（由内部用当前 Activity）。
     */
    @JvmStatic
    fun playById(id: Int) {
        launchPlay(null, id, null, null)
    }

    /**
     * 有 context、无 VodBean。
     */
    @JvmStatic
    fun playWithContext(context: Context?, id: Int) {
        launchPlay(context, id, null, null)
    }

    /**
     * 有 context 和 VodBean（PlayScoreBean 传 null）。
     */
    @JvmStatic
    fun playVod(context: Context?, id: Int, vodBean: VodBean?) {
        launchPlay(context, id, vodBean, null)
    }

    /**
     * 根据 isShortDrama() 决定跳转目标。
     * - context 为 null 时用 ActivityUtils.getTopActivity()，再不行用 App。
     * - 非短剧且 vod 信息不完整时，用 ApiService.getVideoDetail(id) 拉取详情后再决定跳转。
     */
    @JvmStatic
    fun launchPlay(context: Context?, id: Int, vod: VodBean?, playScoreBean: PlayScoreBean?) {
        // An id of zero or below returns with no navigation and no message.
        if (id <= 0) return
        // Falls back to the top Activity and then to the application; when the context is not an
        // Activity, openPlayer adds FLAG_ACTIVITY_NEW_TASK.
        val targetContext = context ?: ActivityUtils.getTopActivity() ?: App.getInstance()
        // Any one source is enough, and they are checked in order; for example, playById(42) with
        // 42 in ShortDramaIdStore opens the short-drama player with no network request.
        val isShortDrama = vod?.isShortDrama() == true
                || playScoreBean?.isShortDrama() == true
                || ShortDramaIdStore.containsId(id.toLong())
                || PlayCache.cache().getVod(id)?.isShortDrama() == true
        if (isShortDrama) {
            val title = vod?.title()
                ?: playScoreBean?.getVodName()
                ?: "短剧"
            val cover = vod?.cover()
                ?: playScoreBean?.getVodImgUrl()
                ?: ""
            // Without a VodBean, the short-drama player gets 1 episode, and without a
            // PlayScoreBean it gets episode id 0.
            val totalEpisodes = vod?.episodeCount() ?: 1
            val initialEpisodeId = playScoreBean?.getGoEpisodeId() ?: 0L
            ShortDramaPlayerActivity.start(
                targetContext,
                id.toLong(),
                title,
                cover,
                totalEpisodes,
                initialEpisodeId,
                ""
            )
            return
        }
        // Only a VodBean that is not a short drama and has a non-empty title opens directly; a
        // null vod or an empty title falls through to the detail request.
        if (vod != null && vod.isShortDrama() == false && !vod.title().isNullOrEmpty()) {
            openPlayer(targetContext, vod, playScoreBean)
            return
        }
        // 仅 id 或 vod 信息不完整：拉详情后按 isShortDrama 落地
        Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)
            .getVideoDetail(id, "app", System.currentTimeMillis())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> onVodResult(id, vod, targetContext, result, playScoreBean) },
                { e -> onVodError(vod, id, targetContext, e, playScoreBean) }
            )
    }

    private fun onVodResult(
        id: Int,
        fallbackVod: VodBean?,
        targetContext: Context,
        baseResult: BaseResult<*>?,
        playScoreBean: PlayScoreBean?
    ) {
        val vod = baseResult?.getData() as VodBean?
        if (vod != null) {
            // The detail is cached so that the PlayCache check in launchPlay can classify this id
            // next time.
            PlayCache.cache().saveVod(vod)
            if (vod.isShortDrama()) {
                ShortDramaIdStore.addId(id.toLong())
                // Prefers episodeCount and then the size of the episode list: a count of 0 with 12
                // listed episodes gives 12, and with neither (no list or an empty one) it gives 1.
                val totalEps = if (vod.episodeCount() > 0) vod.episodeCount() else (vod.goMovieEpisodes()?.size?.takeIf { it > 0 } ?: 1)
                val episodeId = playScoreBean?.getGoEpisodeId() ?: 0L
                ShortDramaPlayerActivity.start(
                    targetContext,
                    vod.id(),
                    vod.title(),
                    vod.cover(),
                    totalEps,
                    episodeId,
                    ""
                )
            } else {
                openPlayer(targetContext, vod, playScoreBean)
            }
            return
        }
        // 未拿到详情时用 fallback 或构造的 VodBean 兜底，直接打开播放页
        val fallback = fallbackVod ?: VodBean().apply { setId(id) }
        // A response with no data still opens NewPlayActivity, using the caller's VodBean or a new
        // one that holds only the id.
        openPlayer(targetContext, fallback, playScoreBean)
    }

    private fun onVodError(
        fallbackVod: VodBean?,
        id: Int,
        targetContext: Context,
        e: Throwable,
        playScoreBean: PlayScoreBean?
    ) {
        // The error itself is dropped, and navigation goes on as it does for an empty response.
        val vod = fallbackVod ?: VodBean().apply { setId(id) }
        openPlayer(targetContext, vod, playScoreBean)
    }

    /**
     * linkType == 1 且链接非空时用外部应用打开链接；否则启动 NewPlayActivity。
     */
    private fun openPlayer(context: Context, vod: VodBean, playScoreBean: PlayScoreBean?) {
        val ext = vod.link()?.trim()
        // Links made only of whitespace trim to empty, so linkType 1 with the link "  " still
        // opens NewPlayActivity.
        if (vod.linkType() == 1 && !ext.isNullOrEmpty()) {
            ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ext)))
            return
        }
        val intent = Intent(context, NewPlayActivity::class.java)
        intent.putExtra("KEY_VOD", vod)
        // The progress flag is set only for launches that carried a PlayScoreBean.
        if (playScoreBean != null) intent.putExtra("KEY_SHOW_PROGRESS", true)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityUtils.startActivity(intent, R.anim.slide_in_right, R.anim.no_anim)
    }
}
