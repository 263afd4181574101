/*
 * Downloads: the video detail of NewPlayActivity adds the playing episode paused, with its toast,
 * and the download tab lists it; DownloadStatusCollector's flags follow the episode's task; a
 * failing add shows its message.
 */
package cn.calsavel.vod.ui.play

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.calsavel.vod.R
import cn.calsavel.vod.TestSupport
import cn.calsavel.vod.bean.VodBean
import cn.calsavel.vod.download.model.DownloadState
import cn.calsavel.vod.download.model.DownloadTask
import cn.calsavel.vod.ui.down.DownloadFragment
import downloader.DownloadManager
import flags.DownloadFlags
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @Test
    fun addsThePlayingEpisodePausedAndTheTabListsIt() {
        StubServer.start().reset()
        // Only the id is set, so the title the download row shows later has to come from the
        // detail the screen fetches.
        val vod = VodBean().apply { setVodId(101) }
        val intent = Intent(RuntimeEnvironment.getApplication(), NewPlayActivity::class.java)
            .putExtra(NewPlayActivity.KEY_VOD, vod)
        val activity = Robolectric.buildActivity(NewPlayActivity::class.java, intent).setup().get()
        var detail: VideoDetailFragment? = null
        // The detail fragment appears only after the screen has loaded, so the test polls until
        // one sits in fl_video_detail with its view created. It keeps that instance in detail for
        // the clicks below.
        TestSupport.await("detail") {
            detail = activity.supportFragmentManager.findFragmentById(R.id.fl_video_detail) as VideoDetailFragment?
            detail?.view != null
        }
        detail!!.btnDownload.performClick()
        TestSupport.await("toast") { ShadowToast.getTextOfLatestToast() == "已添加到下载队列(已暂停)\n可在【下载中】页面查看" }
        // After the paused add, the button label is still the plain download text.
        assertEquals("下载", detail!!.btnDownload.text.toString())

        // A bare FragmentActivity hosts the download tab, so the list is checked apart from the
        // play screen.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tab = DownloadFragment.newInstance()
        // commitNow attaches the fragment synchronously, which lets requireView on the next line
        // succeed.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val list = tab.requireView().findViewById<RecyclerView>(R.id.rv_download)
        // Measuring and laying the RecyclerView out by hand in a 1000 by 1000 area makes it bind
        // its rows. Without this, getChildAt(0) would find no child.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        // Exactly one task is listed, the episode added above, shown with the fetched title and
        // the paused state.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        assertEquals("山海行", row.findViewById<TextView>(R.id.tv_download_task_title).text.toString())
        assertEquals("已暂停", row.findViewById<TextView>(R.id.tv_download_task_state).text.toString())
    }

    @Test
    fun flagsFollowTheEpisodesTask() = runBlocking {
        val flags = DownloadFlags()
        // The collector follows only the task whose id is "a", and writes into flags.
        val collector = DownloadStatusCollector(flags, "a")
        // Trace: task b is Completed but ignored, while task a is Queued. So isDownloading is true
        // and isCompleted is false.
        collector.onTasksChanged(listOf(DownloadTask("b", "", "", DownloadState.Completed), DownloadTask("a", "", "", DownloadState.Queued)))
        assertTrue(flags.isDownloading)
        assertFalse(flags.isCompleted)
        // Once a becomes Completed, the two flags swap.
        collector.onTasksChanged(listOf(DownloadTask("a", "", "", DownloadState.Completed)))
        assertFalse(flags.isDownloading)
        assertTrue(flags.isCompleted)
        collector.onTasksChanged(listOf(DownloadTask("b", "", "", DownloadState.Failed)))
        // A list without task a leaves the flags as they were, so isCompleted stays true.
        assertTrue(flags.isCompleted)
        collector.onTasksChanged(listOf(DownloadTask("a", "", "", DownloadState.Failed)))
        // Task a failing clears both flags.
        assertFalse(flags.isDownloading || flags.isCompleted)
    }

    @Test
    fun aFailingAddShowsItsMessage() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The fragment is built directly, with an empty first argument and no episodes, so adding
        // a download fails.
        val detail = VideoDetailFragment.newInstance("", "t", "c", arrayListOf())
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, detail).commitNow()
        detail.btnDownload.performClick()
        // AndroidUtilCode's toast shows its text in a view of its own
        TestSupport.await("toast") {
            // The safe-call chain yields null until such a toast exists, and null.toString() gives
            // "null". The comparison then just fails and polling continues.
            val text = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text
            text.toString() == "添加下载任务失败: 下载地址为空"
        }
        // The failed add leaves no task in the manager.
        assertTrue(DownloadManager.getInstance(activity).getTasks().isEmpty())
    }
}
