/*
 * The favourites screen, opened from the mine tab (UserFragment): a title bar (ivClose, tvTitle and
 * the edit switch tvEdit), tabs for favourite movies (tab 0) and favourite topics, and under them
 * one CollectionPageFragment per tab, added when its tab is first chosen and then shown or hidden.
 * The pages share this screen's state: selectedTab; currentPage, the page counter, back to 1 on
 * every tab change, when the chosen page loads again from its first page; isEditMode; the
 * selection bar, which counts the cells chosen in edit mode on the shown tab (updateSelectionBar);
 * and the loading spinner, shown when a tab is chosen and hidden by finishLoading.
 * CollectionAdapter is the pages' grid adapter: cover and title, and in edit mode a check box.
 */
package cn.calsavel.vod.ui.collection

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.calsavel.vod.R
import cn.calsavel.vod.base.BaseActivity
import cn.calsavel.vod.bean.CollectionBean
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.tabs.TabLayout

class CollectionActivity : BaseActivity() {
    var isEditMode = false
        private set
    var selectedTab = 0
        private set
    var currentPage = 1
    private lateinit var pbLoading: View
    private lateinit var tvEdit: TextView
    private lateinit var llSelectionBar: View
    private lateinit var tvSelectedCount: TextView

    override fun getLayoutResID() = R.layout.activity_collection

    override fun initView() {
        pbLoading = findViewById(R.id.pbLoading)
        tvEdit = findViewById(R.id.tvEdit)
        llSelectionBar = findViewById(R.id.llSelectionBar)
        tvSelectedCount = findViewById(R.id.tvSelectedCount)
        findViewById<View>(R.id.ivClose).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).setText(R.string.collection_title)
        tvEdit.setOnClickListener { setEditMode(!isEditMode) }
        val tabs = findViewById<TabLayout>(R.id.tabCollection)
        tabs.addTab(tabs.newTab().setText(R.string.collection_tab_movies))
        tabs.addTab(tabs.newTab().setText(R.string.collection_tab_topics))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        showTab(0)
    }

    /** A page not added yet loads itself when its view is made; an added one reloads page 1. */
    private fun showTab(position: Int) {
        selectedTab = position
        currentPage = 1
        pbLoading.visibility = View.VISIBLE
        val page = page(position)
        val ft = supportFragmentManager.beginTransaction()
        for (i in 0 until TAB_COUNT) page(i)?.let { if (i == position) ft.show(it) else ft.hide(it) }
        if (page == null) ft.add(R.id.flPages, CollectionPageFragment.newInstance(position), TAG + position)
        ft.commitNow()
        page?.reload(true)
        updateSelectionBar()
    }

    private fun setEditMode(editMode: Boolean) {
        isEditMode = editMode
        tvEdit.setText(if (editMode) R.string.collection_done else R.string.collection_edit)
        for (i in 0 until TAB_COUNT) page(i)?.adapterOrNull()?.let {
            it.editMode = editMode
            it.notifyDataSetChanged()
        }
        updateSelectionBar()
    }

    fun updateSelectionBar() {
        val count = page(selectedTab)?.adapterOrNull()?.data?.count { it.selected } ?: 0
        llSelectionBar.visibility = if (isEditMode) View.VISIBLE else View.GONE
        tvSelectedCount.text = getString(R.string.collection_selected, count)
    }

    fun finishLoading() {
        pbLoading.visibility = View.GONE
    }

    private fun page(position: Int) = supportFragmentManager.findFragmentByTag(TAG + position) as CollectionPageFragment?

    class CollectionAdapter(var editMode: Boolean) :
        BaseQuickAdapter<CollectionBean, BaseViewHolder>(R.layout.item_collection) {
        override fun convert(holder: BaseViewHolder, item: CollectionBean) {
            holder.setText(R.id.tvName, item.movie.title())
            holder.setGone(R.id.tvCheck, !editMode)
            holder.setText(R.id.tvCheck, if (item.selected) "✓" else "")
            Glide.with(holder.itemView).load(item.movie.cover()).into(holder.getView<ImageView>(R.id.ivCover))
        }
    }

    companion object {
        private const val TAB_COUNT = 2
        private const val TAG = "collection_page_"
    }
}
