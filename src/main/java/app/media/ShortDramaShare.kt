/*
 * Shares a short drama as plain text through the system chooser, adding a link built from invite
 * configuration fetched from the server. For a positive id, shareDrama requests that configuration
 * and hands the reply to onLinkLoaded or onLinkError, and both end in sendShareIntent. When no
 * link can be built, the empty string is passed instead and the text goes out without a link line.
 */
package app.media

import android.content.Context
import android.content.Intent
import app.ads.ApiService
import app.auth.Retrofit2Utils
import cn.calsavel.vod.bean.BaseResult
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

object ShortDramaShare {

    @JvmStatic
    fun shareDrama(context: Context, title: String?, contentId: Long) {
        // A null, empty or whitespace-only title falls back to a fixed default title.
        val safeTitle = title?.trim()?.takeIf { it.isNotEmpty() } ?: "精彩短剧"
        // Without a positive id no link can be built, so the text is shared at once and no request
        // is made.
        if (contentId <= 0L) {
            sendShareIntent(context, safeTitle, "")
            return
        }

        // Either callback ends in a share, so the chooser opens whether the config request
        // succeeds or fails.
        Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)
            .getInviteSystemConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> onLinkLoaded(context, safeTitle, contentId, result) },
                { error -> onLinkError(context, safeTitle, error) },
            )
    }

    private fun onLinkLoaded(context: Context, safeTitle: String, contentId: Long, result: BaseResult<*>) {
        @Suppress("UNCHECKED_CAST")
        val config = if (result.isSuccess()) result.getData() as Map<String, *>? else null
        sendShareIntent(context, safeTitle, buildShareLink(config, contentId))
    }

    private fun onLinkError(context: Context, safeTitle: String, error: Throwable) {
        sendShareIntent(context, safeTitle, "")
    }

    fun buildShareLink(config: Map<String, *>?, contentId: Long): String {
        // Trailing slashes are dropped here, and leading ones from the path below, to avoid a
        // doubled slash where the two are joined.
        val baseUrl = config?.get("link_base_url")?.toString()?.trim()?.trimEnd('/').orEmpty()
        // A missing or blank link_base_url means no link at all.
        if (baseUrl.isEmpty()) return ""
        // Fill the id placeholders of the path; the id is appended when the path has none
        val path = config?.get("movie_param_name")?.toString()?.trim()?.trimStart('/')
            ?.takeIf { it.isNotEmpty() }
            ?: "play"
        val filledPath = path
            .replace("{id}", contentId.toString(), ignoreCase = true)
            .replace(":id", contentId.toString(), ignoreCase = true)
            .replace("\${id}", contentId.toString(), ignoreCase = true)
        // Example with id 42: a path of "watch/{id}" becomes "watch/42" and is used as is, while a
        // missing path gives "play/42".
        return if (filledPath != path) {
            "$baseUrl/$filledPath"
        } else {
            "$baseUrl/$filledPath/$contentId"
        }
    }

    fun sendShareIntent(context: Context, title: String, link: String) {
        val text = buildString {
            append("我正在看精彩短剧《")
            append(title)
            append("》，快来一起看吧！")
            // The link line is added only when a link exists, so a failed lookup still shares the
            // title text.
            if (link.isNotEmpty()) {
                append('\n')
                append(link)
            }
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser lets the user pick a target app each time rather than using a remembered
        // default.
        context.startActivity(Intent.createChooser(intent, "分享短剧"))
    }
}
