/*
 * Positions every item from a single scroll offset, so no view state is carried between passes.
 * fill recomputes each item's cell from its page, row and column, shifts it by scrollOffset, and
 * attaches only the cells inside the visible page window. reportPages tells the page listener
 * about page count and current page after every layout and whenever scrolling goes idle.
 * setPageSize and changes in page size move the offset so the same page stays in view.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Lays items out in pages of rows x columns, filled row by row; pages follow each other along the
 * orientation (HORIZONTAL: left to right). Every cell gets an equal share of the page.
 */
class AMUIPagerGridLayoutManager(private var rows: Int, private var columns: Int, orientation: Int) :
    RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {

    /**
     * The page count is reported only when it changes; the page selection only when it changes to
     * a valid page.
     */
    interface IAMUIPageListener {
        fun onPageSizeChanged(pageSize: Int)
        fun onPageSelect(pageIndex: Int)
    }

    companion object {
        const val VERTICAL = 0
        /**
         * Any other value passed to the constructor lays out vertically.
         */
        const val HORIZONTAL = 1
    }

    internal val isHorizontal = orientation == HORIZONTAL
    private var pageListener: IAMUIPageListener? = null
    /** Scroll offset along the paging direction, in px from the start of page 0. */
    internal var scrollOffset = 0
        private set
    /**
     * Zero until the first layout, so the first pass never rewrites the offset.
     */
    private var lastExtent = 0
    /**
     * Starts at -1 so the first report always fires.
     */
    private var pageCount = -1
    private var pageIndex = -1
    /**
     * Reused for every child to hold its decoration insets.
     */
    private val decorRect = Rect()

    fun setPageListener(listener: IAMUIPageListener?) {
        pageListener = listener
    }

    fun setPageSize(rows: Int, columns: Int) {
        if (this.rows == rows && this.columns == columns) return
        this.rows = rows
        this.columns = columns
        // Keeps the last reported page, for example page 2 with a 1000 px extent gives offset
        // 2000; before any report it goes to page 0.
        scrollOffset = maxOf(pageIndex, 0) * pageExtent()
        requestLayout()
    }

    /**
     * At least 1, so the page math never divides by zero.
     */
    internal fun onePage() = maxOf(rows * columns, 1)

    internal fun pageExtent() = if (isHorizontal) width - paddingLeft - paddingRight else height - paddingTop - paddingBottom

    /**
     * With 6 items per page, position 13 is on page 2.
     */
    internal fun pageOf(position: Int) = position / onePage()

    /**
     * Rounds up: 13 items at 6 per page give 3 pages; no items give 0.
     */
    internal fun pageCount() = (itemCount + onePage() - 1) / onePage()

    /** The page at the given offset, rounded to the nearest one. */
    internal fun nearestPage(): Int = pageExtent().let { if (it <= 0) 0 else (scrollOffset + it / 2) / it }

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun canScrollHorizontally() = isHorizontal

    override fun canScrollVertically() = !isHorizontal

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Pre-layout passes are skipped, so there are no predictive item animations.
        if (state.isPreLayout) return
        val extent = pageExtent()
        // A new page size (rotation) keeps the page that was in view.
        if (extent != lastExtent && lastExtent > 0) scrollOffset = maxOf(pageIndex, 0) * extent
        lastExtent = extent
        // Clamped after every change, so removing items pulls the offset back to the last page.
        scrollOffset = scrollOffset.coerceIn(0, maxOffset())
        fill(recycler)
        reportPages()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) = scrollBy(dx, recycler)

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) = scrollBy(dy, recycler)

    override fun scrollToPosition(position: Int) {
        // Jumps to the start of the item's page, not to the item's own cell.
        scrollOffset = pageOf(position) * pageExtent()
        requestLayout()
    }

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF {
        // signum yields -1, 0 or 1 for the direction only; for example, target page 3 at offset
        // 1200 with a 1000 px page gives 1.
        val delta = Integer.signum(pageOf(targetPosition) * pageExtent() - scrollOffset).toFloat()
        return if (isHorizontal) PointF(delta, 0f) else PointF(0f, delta)
    }

    override fun onScrollStateChanged(state: Int) {
        // The page selection settles only when scrolling stops.
        if (state == RecyclerView.SCROLL_STATE_IDLE) reportPages()
    }

    override fun computeHorizontalScrollOffset(state: RecyclerView.State) = scrollOffset

    override fun computeHorizontalScrollExtent(state: RecyclerView.State) = pageExtent()

    override fun computeHorizontalScrollRange(state: RecyclerView.State) = pageCount() * pageExtent()

    override fun computeVerticalScrollOffset(state: RecyclerView.State) = scrollOffset

    override fun computeVerticalScrollExtent(state: RecyclerView.State) = pageExtent()

    override fun computeVerticalScrollRange(state: RecyclerView.State) = pageCount() * pageExtent()

    /**
     * With 3 pages of 1000 px the maximum is 2000; with no items it is 0.
     */
    private fun maxOffset() = maxOf(pageCount() - 1, 0) * pageExtent()

    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        // Returns less than asked at the ends; for example, offset 1800, delta 500 and maximum
        // 2000 consume 200.
        val consumed = (scrollOffset + delta).coerceIn(0, maxOffset()) - scrollOffset
        if (consumed == 0) return 0
        scrollOffset += consumed
        fill(recycler)
        return consumed
    }

    /** Attaches the items whose cells are in view, at the current offset, and recycles the rest. */
    private fun fill(recycler: RecyclerView.Recycler) {
        // Everything is scrapped each pass; views still in view are taken back from the scrap.
        detachAndScrapAttachedViews(recycler)
        val pageW = width - paddingLeft - paddingRight
        val pageH = height - paddingTop - paddingBottom
        if (pageW <= 0 || pageH <= 0) return
        // Integer division leaves the remainder unused; for example, 1000 px across 3 columns
        // gives 333 px cells.
        val cellW = pageW / columns
        val cellH = pageH / rows
        // Visits every item on each pass, so a scroll step costs time in proportion to the item
        // count.
        for (position in 0 until itemCount) {
            val inPage = position % onePage()
            // With 3 columns, in-page index 4 is column 1, row 1.
            var left = paddingLeft + inPage % columns * cellW
            var top = paddingTop + inPage / columns * cellH
            if (isHorizontal) left += pageOf(position) * pageW - scrollOffset else top += pageOf(position) * pageH - scrollOffset
            // Only cells wholly outside the page window are skipped; half-visible cells stay
            // attached while scrolling.
            if (left >= paddingLeft + pageW || left + cellW <= paddingLeft || top >= paddingTop + pageH || top + cellH <= paddingTop) continue
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureCell(view, cellW, cellH)
            layoutDecoratedWithMargins(view, left, top, left + cellW, top + cellH)
        }
        // Views left in the scrap were not placed this pass and go back to the pool.
        recycler.scrapList.map { it.itemView }.forEach { recycler.recycleView(it) }
    }

    private fun measureCell(view: View, cellW: Int, cellH: Int) {
        val lp = view.layoutParams as RecyclerView.LayoutParams
        calculateItemDecorationsForChild(view, decorRect)
        // Decoration insets and margins come out of the cell; a negative result is measured as 0.
        val w = cellW - decorRect.left - decorRect.right - lp.leftMargin - lp.rightMargin
        val h = cellH - decorRect.top - decorRect.bottom - lp.topMargin - lp.bottomMargin
        view.measure(View.MeasureSpec.makeMeasureSpec(maxOf(w, 0), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(maxOf(h, 0), View.MeasureSpec.EXACTLY))
    }

    private fun reportPages() {
        val count = pageCount()
        if (count != pageCount) {
            pageCount = count
            pageListener?.onPageSizeChanged(count)
        }
        // No items gives -1, for which onPageSelect is not called; otherwise the nearest page is
        // clamped to a real one.
        val index = if (count == 0) -1 else nearestPage().coerceIn(0, count - 1)
        if (index != pageIndex) {
            pageIndex = index
            if (index >= 0) pageListener?.onPageSelect(index)
        }
    }
}
