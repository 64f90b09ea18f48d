/*
 * Turns the layout manager's page arithmetic into SnapHelper answers. findTargetSnapPosition picks
 * a page from the scroll offset and fling direction and returns page times onePage(). findSnapView
 * returns a visible child on the nearest page, and calculateDistanceToFinalSnap measures from the
 * current offset to that child's page start along the scrolling axis. Any other layout manager
 * gets no snap.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Snaps an AMUIPagerGridLayoutManager to whole pages: a fling moves one page in its direction,
 * a slow drag settles on the nearest page.
 */
class AMUIPagerGridSnapHelper : SnapHelper() {

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val manager = layoutManager as? AMUIPagerGridLayoutManager ?: return intArrayOf(0, 0)
        // Example: the target is on page 2, the extent is 1000 and the offset is 1700, which gives
        // 300; a positive distance scrolls forward.
        val distance = manager.pageOf(manager.getPosition(targetView)) * manager.pageExtent() - manager.scrollOffset
        return if (manager.isHorizontal) intArrayOf(distance, 0) else intArrayOf(0, distance)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val manager = layoutManager as? AMUIPagerGridLayoutManager ?: return null
        val page = manager.nearestPage()
        return (0 until manager.childCount).mapNotNull { manager.getChildAt(it) }
            .firstOrNull { manager.pageOf(manager.getPosition(it)) == page }
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val manager = layoutManager as? AMUIPagerGridLayoutManager ?: return RecyclerView.NO_POSITION
        val extent = manager.pageExtent()
        val pageCount = manager.pageCount()
        if (extent <= 0 || pageCount == 0) return RecyclerView.NO_POSITION
        val velocity = if (manager.isHorizontal) velocityX else velocityY
        // Integer division floors the offset to the current page, and a positive velocity adds
        // one. With offset 1700 and extent 1000 this gives page 2 on a forward fling and page 1
        // otherwise, clamped to the last page.
        val page = (manager.scrollOffset / extent + if (velocity > 0) 1 else 0).coerceIn(0, pageCount - 1)
        return page * manager.onePage()
    }
}
