/*
 * The detail part of the long-video play screen (NewPlayActivity): a list (HeaderAdapter, BRVAH)
 * of the title's episodes under a header with the title and the download button of the episode
 * playing; a tapped episode row is played (NewPlayActivity.playEpisode). The button adds that
 * episode to the download manager paused (AddDownloadPausedTask); its text follows the episode's
 * task (CheckDownloadStatusTask into DownloadFlags).
 */
package cn.calsavel.vod.ui.play

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.calsavel.vod.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import downloader.DownloadManager
import flags.DownloadFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Two objects carry the state here: btnDownload, bound in onViewCreated, and flags, which exists
 * from construction. The coroutine scope exists only between onViewCreated and onDestroyView.
 */
class VideoDetailFragment : Fragment() {

    class HeaderAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_detail_episode) {
        fun setHeaderAndEmpty(headerAndEmpty: Boolean) {
            // BRVAH's headerWithEmptyEnable lets the header stay visible when the empty view
            // replaces the rows.
            headerWithEmptyEnable = headerAndEmpty
        }

        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(R.id.tv_episode_name, item)
        }
    }

    private var scope: CoroutineScope? = null
    lateinit var btnDownload: TextView
    /**
     * The lambda handed to DownloadFlags calls showState, so whenever DownloadFlags invokes it the
     * button text is worked out again from the flags.
     */
    val flags = DownloadFlags { showState() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_video_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        // newInstance accepts null strings, so a missing value becomes an empty string here and
        // the tasks always get non-null text.
        val url = args.getString(ARG_URL).orEmpty()
        val title = args.getString(ARG_TITLE).orEmpty()
        val cover = args.getString(ARG_COVER).orEmpty()
        val header = layoutInflater.inflate(R.layout.layout_video_detail_header, null)
        header.findViewById<TextView>(R.id.tv_detail_title).text = title
        btnDownload = header.findViewById(R.id.btn_download)
        val adapter = CreateHeaderAdapter()
        adapter.addHeaderView(header)
        // A missing episodes argument yields null here, which leaves only the header visible.
        adapter.setList(args.getStringArrayList(ARG_EPISODES))
        // BRVAH reports the position within the episode list, not counting the header row. If the
        // host is not a NewPlayActivity, the tap does nothing.
        adapter.setOnItemClickListener { _, _, position -> (activity as? NewPlayActivity)?.playEpisode(position) }
        val list = view.findViewById<RecyclerView>(R.id.rv_video_detail)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        val manager = DownloadManager.getInstance(requireContext())
        // SupervisorJob keeps one failed task from cancelling the others. The Main dispatcher runs
        // the tasks' UI work on the main thread. The scope is stored so onDestroyView can cancel
        // it.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also { this.scope = it }
        // Shows the flags' current state right away, before the status check has answered.
        showState()
        btnDownload.setOnClickListener {
            // Each tap launches a separate add task within the view's scope.
            scope.launch { AddDownloadPausedTask(manager, url, title, cover, this@VideoDetailFragment).execute() }
        }
        // The status check runs once for each view creation.
        scope.launch { CheckDownloadStatusTask(manager, flags, url).execute() }
    }

    private fun showState() {
        // The flags callback may arrive before btnDownload is bound; touching an unset lateinit
        // property would throw.
        if (!::btnDownload.isInitialized) return
        btnDownload.setText(when {
            flags.isCompleted -> R.string.download_state_completed
            flags.isDownloading -> R.string.download_state_downloading
            else -> R.string.download_state_add
        })
    }

    override fun onDestroyView() {
        // Cancelling stops any task still running, so none keeps working for a view that is gone.
        scope?.cancel()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"
        private const val ARG_COVER = "cover"
        private const val ARG_EPISODES = "episodes"

        /** The detail of the episode at url (its download), listing the title's episodes. */
        @JvmStatic
        fun newInstance(url: String?, title: String?, cover: String?, episodes: ArrayList<String>): VideoDetailFragment =
            VideoDetailFragment().apply {
                // Values go into the arguments Bundle because a fragment recreated by the system
                // keeps its arguments but not constructor parameters.
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_TITLE, title)
                    putString(ARG_COVER, cover)
                    putStringArrayList(ARG_EPISODES, episodes)
                }
            }
    }
}
