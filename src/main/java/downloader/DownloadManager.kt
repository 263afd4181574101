/*
 * The app's video download manager: the list of download tasks, kept in the app's preferences
 * (one JSON array) so it survives a restart, and offered as a flow (tasksFlow) that emits the
 * whole list on each change. addTask adds a task paused (the video detail's download button;
 * the download tab lists the tasks); an address already held is not added twice. There is one
 * manager per application (getInstance).
 */
package downloader

import android.content.Context
import cn.calsavel.vod.download.model.DownloadState
import cn.calsavel.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class DownloadManager private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val tasks = MutableStateFlow(load())

    fun tasksFlow(): Flow<List<DownloadTask>> = tasks

    fun getTasks(): List<DownloadTask> = tasks.value

    @Synchronized
    fun addTask(url: String, title: String, cover: String) {
        require(url.isNotBlank()) { "下载地址为空" }
        if (tasks.value.any { it.url == url }) return
        val list = tasks.value + DownloadTask(url, title, cover, DownloadState.Paused)
        save(list)
        tasks.value = list
    }

    private fun load(): List<DownloadTask> {
        val array = JSONArray(prefs.getString(KEY_TASKS, "[]"))
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            DownloadTask(o.getString("url"), o.optString("title"), o.optString("cover"),
                DownloadState.of(o.optString("state")))
        }
    }

    private fun save(list: List<DownloadTask>) {
        val array = JSONArray()
        list.forEach {
            array.put(JSONObject().put("url", it.url).put("title", it.title).put("cover", it.cover)
                .put("state", it.state.name))
        }
        prefs.edit().putString(KEY_TASKS, array.toString()).apply()
    }

    companion object {
        private const val PREFS = "video_downloads"
        private const val KEY_TASKS = "tasks"

        @Volatile
        private var instance: DownloadManager? = null

        @JvmStatic
        fun getInstance(context: Context): DownloadManager =
            synchronized(this) {
                instance?.takeIf { it.context === context.applicationContext }
                    ?: DownloadManager(context.applicationContext).also { instance = it }
            }
    }
}
