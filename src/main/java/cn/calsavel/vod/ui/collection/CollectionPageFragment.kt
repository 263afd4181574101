/*
 * Shows one tab of a collection screen as a three-column grid: favorite videos on tab 0, favorite
 * topics on any other tab. The host must be a CollectionActivity, which owns the edit-mode flag,
 * the selected tab and the shared currentPage, and which this fragment calls to update the
 * selection bar and finish loading. A paged API result is mapped to CollectionBean items, and
 * renderPage then replaces or appends them.
 */
package cn.calsavel.vod.ui.collection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.ApiService
import app.jianpian4k.android.R
import callback.ApiCallback
import cn.calsavel.vod.bean.CollectionBean
import cn.calsavel.vod.bean.Page
import cn.calsavel.vod.bean.TopicFavoriteItemBean
import cn.calsavel.vod.bean.VodBean
import cn.calsavel.vod.ui.play.VideoPlayLauncher
import cn.calsavel.vod.ui.specialtopic.TopicDetailActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import exception.ApiException
import request.RequestLauncher
import util.ApiGuard
import utils.CollectionMappers
import app.auth.Retrofit2Utils

class CollectionPageFragment : Fragment() {

    /**
     * Read from the arguments in onCreate. It picks the endpoint in loadData and is compared with
     * the host's selected tab.
     */
    private var tabIndex = 0
    private lateinit var adapter: CollectionActivity.CollectionAdapter

    /** Returns the adapter once the view has been created, otherwise null. */
    fun adapterOrNull(): CollectionActivity.CollectionAdapter? {
        return if (::adapter.isInitialized) adapter else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabIndex = arguments?.getInt(ARG_TAB_INDEX) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(cn.calsavel.vod.R.layout.page_collection_list, container, false)
        // This is a hard cast, so attaching the fragment to any other activity throws here.
        val activity = this.activity as CollectionActivity

        // Edit mode is read only once, when the view is created.
        adapter = CollectionActivity.CollectionAdapter(activity.isEditMode)
        view.findViewById<RecyclerView>(cn.calsavel.vod.R.id.rvPage).layoutManager =
            GridLayoutManager(requireContext(), 3)
        view.findViewById<RecyclerView>(cn.calsavel.vod.R.id.rvPage).adapter = adapter

        // In edit mode, a tap toggles the item's selection and redraws only that cell instead of
        // opening anything.
        adapter.setOnItemClickListener { clickedAdapter, _, position ->
            val item = clickedAdapter.getItem(position) as? CollectionBean ?: return@setOnItemClickListener
            val act = this@CollectionPageFragment.activity as? CollectionActivity ?: return@setOnItemClickListener
            if (act.isEditMode) {
                item.selected = !item.selected
                clickedAdapter.notifyItemChanged(position)
                act.updateSelectionBar()
                return@setOnItemClickListener
            }
            // Type 3 opens the topic detail screen with the id as a string. Type 1 and every other
            // type start playback.
            when (item.type) {
                1 -> VideoPlayLauncher.launchPlay(
                    requireContext(),
                    item.movie.id,
                    item.vod,
                    null)
                3 -> TopicDetailActivity.start(requireContext(), item.movie.id.toString())
                else -> VideoPlayLauncher.launchPlay(
                    requireContext(),
                    item.movie.id,
                    item.vod,
                    null)
            }
        }

        val refreshLayout = view.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refreshLayout.setEnableRefresh(false)
        // The load-more listener raises the shared page counter before it loads, so page 2 follows
        // page 1. If the host is gone, the counter stays as it is and loadData returns early.
        refreshLayout.setOnLoadMoreListener {
            val currentAct = this@CollectionPageFragment.activity as? CollectionActivity
            currentAct?.currentPage = (currentAct?.currentPage ?: 1) + 1
            loadData(false, refreshLayout)
        }

        // Only the visible tab loads here; the other tabs wait for the host to call reload.
        if (isCurrentTab()) {
            loadData(true, refreshLayout)
        }

        return view
    }

    private fun isCurrentTab(): Boolean {
        val act = activity as? CollectionActivity ?: return false
        return act.selectedTab == tabIndex
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadData(isRefresh: Boolean, refreshLayout: SmartRefreshLayout) {
        val act = activity as? CollectionActivity ?: return
        val api = Retrofit2Utils.INSTANCE.createJsonService(ApiService::class.java)
        // No request is made while ApiGuard reports the service as unavailable.
        if (ApiGuard.isUnavailable(api)) return
        if (tabIndex == 0) {
            // Requests ten items per page, numbered by the host's currentPage.
            val call = api.goFavorites(act.currentPage, 10)
            RequestLauncher.execute(act, call, object : ApiCallback<Page<VodBean>>(false) {
                override fun onSuccess(data: Page<VodBean>) {
                    val list = data.list ?: emptyList()
                    val mapped = list.map { CollectionMappers.fromVod(it) }
                    renderPage(act, refreshLayout, isRefresh, mapped)
                }
                override fun onError(e: ApiException) {
                    // A failure on the first page leaves the refresh layout untouched and stops the
                    // host's spinner; a later page is finished as failed and its number given back,
                    // so the next try asks again.
                    if (act.currentPage > 1) { refreshLayout.finishLoadMore(false); act.currentPage-- } else act.finishLoading()
                }
            })
        } else {
            val call = api.getTopicFavorites(act.currentPage, 10)
            RequestLauncher.execute(act, call, object : ApiCallback<Page<TopicFavoriteItemBean>>(false) {
                override fun onSuccess(data: Page<TopicFavoriteItemBean>) {
                    val list = data.list ?: emptyList()
                    val mapped = list.map { CollectionMappers.fromTopic(it) }
                    renderPage(act, refreshLayout, isRefresh, mapped)
                }
                override fun onError(e: ApiException) {
                    if (act.currentPage > 1) { refreshLayout.finishLoadMore(false); act.currentPage-- } else act.finishLoading()
                }
            })
        }
    }

    /**
     * Does nothing when the view does not exist yet or has already been destroyed.
     */
    fun reload(isRefresh: Boolean) {
        val refreshLayout = view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout) ?: return
        loadData(isRefresh, refreshLayout)
    }

    private fun renderPage(act: CollectionActivity, refreshLayout: SmartRefreshLayout, isRefresh: Boolean, items: List<CollectionBean>) {
        val emptyView = view?.findViewById<View>(R.id.emptyView)
        // On page 1, a refresh replaces the list and a non-refresh appends to it. The empty view
        // shows only if the adapter then holds no items at all. Later pages always append, and an
        // empty page finishes with no more data instead of finishLoadMore(true).
        if (act.currentPage == 1) {
            if (isRefresh) adapter.setList(items) else adapter.addData(items)
            if (adapter.data.isEmpty()) emptyView?.visibility = View.VISIBLE else emptyView?.visibility = View.GONE
            act.finishLoading()
        } else {
            adapter.addData(items)
            if (items.isEmpty()) refreshLayout.finishLoadMoreWithNoMoreData() else refreshLayout.finishLoadMore(true)
            act.finishLoading()
        }
    }

    companion object {
        const val ARG_TAB_INDEX = "tab_index"

        /**
         * The tab index goes into the arguments bundle, so it is restored when the system
         * recreates the fragment.
         */
        fun newInstance(tabIndex: Int): CollectionPageFragment {
            val fragment = CollectionPageFragment()
            val args = Bundle()
            args.putInt(ARG_TAB_INDEX, tabIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
