/*
 * Spaces RecyclerView items apart through their item offsets.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emoji

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts space px above every item but the first.
 */
class AMUISpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 and views with no adapter position (NO_POSITION is -1) get no top offset.
        outRect.top = if (parent.getChildAdapterPosition(view) > 0) space else 0
    }
}
