/*
 * Runs a two-tab strip, an "all" tab and an "apply" tab, whose selection lives in selectedTabIndex
 * and is kept in step with a ViewPager's page selection and with taps on the tabs.
 * setupWithViewPager must be called first: it registers the pager listeners and wires the click
 * handlers on the first two children. Selection changes go to one listener as selected, unselected
 * or reselected events, and this class does not itself move the pager or restyle the tabs when the
 * selection changes. When the pager's adapter is swapped, or when notifyDataSourceChanged is
 * called, updateDataSource hides or shows the apply tab based on the page count and lets the view
 * updater redraw the tab contents.
 */
package com.alibaba.alimeeting.uisdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMemberListTabItemView
import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils

class AMUIMeetingMemberTabLayout : LinearLayout {

    /**
     * Only this pager's adapter is consulted by updateDataSource, and with no pager attached a
     * refresh does nothing.
     */
    private var relatedViewPager: ViewPager? = null
    private var viewUpdater: AMUICustomViewUpdater? = null
    /**
     * Starts at INDEX_VIEW_SEPARATE (-1), meaning nothing is selected yet, so the first refresh
     * that finds a pager adapter silently selects the "all" tab.
     */
    private var selectedTabIndex: Int = INDEX_VIEW_SEPARATE
    /**
     * Only onPageSelected acts: the pager's page index is passed straight through as a tab index,
     * so page 0 maps to "all" and page 1 to "apply".
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            setTabSelected(position, true)
        }
    }
    /**
     * Swapping the pager's adapter triggers a refresh, so the tab visibility matches the new page
     * count.
     */
    private val adapterChangeListener = object : ViewPager.OnAdapterChangeListener {
        override fun onAdapterChanged(
            viewPager: ViewPager,
            oldAdapter: PagerAdapter?,
            newAdapter: PagerAdapter?
        ) {
            updateDataSource()
        }
    }
    /**
     * A single slot, so addOnTabSelectedListener replaces any earlier listener instead of adding
     * to a list.
     */
    private var tabSelectedListener: AMUIOnTabSelectedListener? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_meeting_member_tab_container, this, true)
    }



    fun setupWithViewPager(viewPager: ViewPager?) {
        // The listeners are detached from the previous pager before new ones are attached, so
        // swapping pagers leaves the old pager unable to drive this strip, and passing null just
        // detaches.
        relatedViewPager?.removeOnPageChangeListener(pageChangeListener)
        relatedViewPager?.removeOnAdapterChangeListener(adapterChangeListener)
        if (viewPager != null) {
            relatedViewPager = viewPager
            viewPager.addOnPageChangeListener(pageChangeListener)
            viewPager.addOnAdapterChangeListener(adapterChangeListener)
        } else {
            relatedViewPager = null
        }

        // Child 0 is treated as the "all" tab and shown as selected. The safe casts skip styling
        // for a child that is not a tab item, but a click handler is still set on it.
        getChildAt(0)?.let {
            (it as? AMUIMemberListTabItemView)?.setOrientation(false)
            (it as? AMUIMemberListTabItemView)?.setItemSelect(true)
            it.setOnClickListener {
                setTabSelected(INDEX_VIEW_ALL, true)
            }
        }
        getChildAt(1)?.let {
            (it as? AMUIMemberListTabItemView)?.setOrientation(true)
            (it as? AMUIMemberListTabItemView)?.setItemSelect(false)
            it.setOnClickListener {
                setTabSelected(INDEX_VIEW_APPLY, true)
            }
        }
    }

    /**
     * When the position is already selected, only onTabReselected is sent, and only if notify is
     * true. Otherwise the index changes only when the new position resolves to a view. For
     * example, with 0 selected and the pager reporting page 2, the index stays 0, yet
     * onTabUnselected(0) is still sent and no onTabSelected follows.
     */
    private fun setTabSelected(position: Int, notify: Boolean) {
        if (selectedTabIndex == position) {
            if (notify) {
                getTabItem(position)?.let {
                    tabSelectedListener?.onTabReselected(AMUITabItem(position, it))
                }
            }
            return
        }
        val originIndex = selectedTabIndex
        val originTabItem = getTabItem(selectedTabIndex)
        val tabItem = getTabItem(position)
        if (tabItem != null) {
            selectedTabIndex = position
        }
        if (notify) {
            originTabItem?.let {
                tabSelectedListener?.onTabUnselected(AMUITabItem(originIndex, it))
            }
            tabItem?.let {
                tabSelectedListener?.onTabSelected(AMUITabItem(position, it))
            }
        }
    }

    /**
     * The tab is looked up by id first, with the child at the same index as a fallback. Only
     * positions 0 and 1 resolve, and -1 or any other value gives null.
     */
    private fun getTabItem(position: Int): AMUIMemberListTabItemView? {
        return when (position) {
            INDEX_VIEW_ALL -> {
                findViewById(R.id.tabAll) ?: getChildAt(0) as? AMUIMemberListTabItemView
            }
            INDEX_VIEW_APPLY -> {
                findViewById(R.id.tabApply) ?: getChildAt(1) as? AMUIMemberListTabItemView
            }
            else -> {
                null
            }
        }
    }

    fun setViewUpdater(updater: AMUICustomViewUpdater) {
        viewUpdater = updater
    }

    /**
     * This may be called from any thread. Off the main thread the refresh is posted through
     * scheduleMain, so the visibility changes always run on the main thread.
     */
    fun notifyDataSourceChanged() {
        if (AMUISchedulerUtils.isInMainThread) {
            updateDataSource()
        } else {
            AMUISchedulerUtils.scheduleMain { updateDataSource() }
        }
    }

    private fun updateDataSource() {
        // With a one-page adapter, only the "all" tab stays visible and is passed to the updater.
        // With any other count, both tabs are shown and updated.
        relatedViewPager?.adapter?.let { adapter ->
            if (adapter.count == 1) {
                getTabItem(INDEX_VIEW_APPLY)?.visibility = View.GONE
                getTabItem(INDEX_VIEW_SEPARATE)?.visibility = View.GONE
                viewUpdater?.let { updater ->
                    getTabItem(INDEX_VIEW_ALL)?.let {
                        updater.updateView(INDEX_VIEW_ALL, it)
                    }
                }
            } else {
                getTabItem(INDEX_VIEW_APPLY)?.visibility = View.VISIBLE
                getTabItem(INDEX_VIEW_SEPARATE)?.visibility = View.VISIBLE
                viewUpdater?.let { updater ->
                    getTabItem(INDEX_VIEW_ALL)?.let {
                        updater.updateView(INDEX_VIEW_ALL, it)
                    }
                    getTabItem(INDEX_VIEW_APPLY)?.let {
                        updater.updateView(INDEX_VIEW_APPLY, it)
                    }
                }
            }
            // invalidate view
            getTabItem(INDEX_VIEW_ALL)?.invalidate()
            getTabItem(INDEX_VIEW_APPLY)?.invalidate()
            // Runs after the visibility pass, so the first successful refresh marks "all" as
            // selected without sending any callback.
            if (selectedTabIndex == INDEX_VIEW_SEPARATE) {
                setTabSelected(INDEX_VIEW_ALL, false)
            }
        }
    }

    fun addOnTabSelectedListener(onTabSelectedListener: AMUIOnTabSelectedListener) {
        tabSelectedListener = onTabSelectedListener
    }

    fun getTabAt(index: Int): AMUIMemberListTabItemView? {
        return getTabItem(index)
    }

    /**
     * Declared as an inner class, so each item holds a reference to the enclosing layout as well
     * as the tab's position and view.
     */
    inner class AMUITabItem(val position: Int, val customView: View)

    interface AMUIOnTabSelectedListener {

        fun onTabReselected(item: AMUITabItem)

        fun onTabSelected(item: AMUITabItem)

        fun onTabUnselected(item: AMUITabItem)
    }

    private companion object {
        /**
         * These values serve both as tab positions and as pager page indexes, because
         * onPageSelected forwards the page index unchanged.
         */
        const val INDEX_VIEW_ALL = 0
        const val INDEX_VIEW_SEPARATE = -1
        const val INDEX_VIEW_APPLY = 1

        const val INDEX_ITEM_ALL = 0
        const val INDEX_ITEM_APPLY = 1
    }
}
