/*
 * Downloads one file (the update APK of ApkDownloadManager) with OkHttp: download writes the body
 * to "<out>.part" on the IO dispatcher, reports each new whole percent on the main thread, and
 * renames the part file to out when it is complete. cancel stops it: the running download ends
 * with an IOException whose message says it was cancelled ("下载已取消").
 */
package app.auth

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class ApkDownloader {
    class Progress(val percent: Int)

    @Volatile
    private var cancelled = false

    @Volatile
    private var call: Call? = null

    fun cancel() {
        cancelled = true
        call?.cancel()
    }

    suspend fun download(url: String, out: File, onProgress: (Progress) -> Unit): File {
        val part = File(out.path + ".part")
        withContext(Dispatchers.IO) {
            val c = OkHttpClient().newCall(Request.Builder().url(url).build())
            call = c
            try {
                c.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code)
                    val body = response.body ?: throw IOException("empty body")
                    val total = body.contentLength()
                    var done = 0L
                    var lastPercent = -1
                    part.outputStream().use { os ->
                        body.byteStream().use { input ->
                            val buf = ByteArray(8192)
                            while (true) {
                                if (cancelled) throw IOException("下载已取消")
                                val n = input.read(buf)
                                if (n < 0) break
                                os.write(buf, 0, n)
                                done += n
                                val percent = if (total > 0) (done * 100 / total).toInt() else 0
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    withContext(Dispatchers.Main) { onProgress(Progress(percent)) }
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                part.delete()
                throw if (cancelled) IOException("下载已取消") else e
            }
            if (out.exists()) out.delete()
            if (!part.renameTo(out)) throw IOException("cannot rename " + part)
        }
        return out
    }
}
