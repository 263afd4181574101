/*
 * Parses a play page in a WebView: it loads parseApi + url off screen, watches the requests the
 * page makes, and reports the first one that is a playable media address (HLS or a media file)
 * with the page's Referer, or onError when none shows within the time limit. Runs on the main
 * thread (a WebView must); EnhancedParser's WebView line calls it.
 */
package cn.calsavel.vod.jiexi

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.calsavel.av.play.PlayableUrlUtils
import cn.calsavel.vod.App

object JieXiUtils2 {
    private const val TIMEOUT_MS = 20_000L
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * index is the parse line's index (handed back in onSuccess); the last argument (-1 from the
     * only caller) is not used.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun getPlayUrl(parseApi: String, url: String, index: Int, listener: BackListener, @Suppress("UNUSED_PARAMETER") extra: Int) {
        mainHandler.post {
            val pageUrl = parseApi + url
            val webView = WebView(App.getAppContext())
            var done = false
            val finish = Runnable {
                if (!done) {
                    done = true
                    webView.destroy()
                    listener.onError()
                }
            }
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val found = request.url.toString()
                    if (PlayableUrlUtils.isHlsUrl(found) || PlayableUrlUtils.isDirectMediaUrl(found)) {
                        mainHandler.post {
                            if (!done) {
                                done = true
                                mainHandler.removeCallbacks(finish)
                                webView.destroy()
                                listener.onSuccess(found, index, mutableMapOf("Referer" to pageUrl))
                            }
                        }
                    }
                    return null
                }
            }
            listener.onProgressUpdate("正在加载解析页面...")
            mainHandler.postDelayed(finish, TIMEOUT_MS)
            webView.loadUrl(pageUrl)
        }
    }
}
