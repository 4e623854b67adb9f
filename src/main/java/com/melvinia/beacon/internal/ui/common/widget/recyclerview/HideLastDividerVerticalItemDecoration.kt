/*
 * Draws the theme's list divider under every RecyclerView item except the last in adapter order,
 * or the first when a `LinearLayoutManager` uses reverse layout. `getItemOffsets` reserves the
 * divider's intrinsic height below each non-last item, and `onDraw` paints into that space using
 * the same `isLastItem` test, so spacing and drawing agree. With no divider drawable, no space is
 * reserved and nothing is drawn.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The differences between this and the [DividerItemDecoration] is that this one hides the divider for the last item
 */
internal class HideLastDividerVerticalItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Public and mutable. Setting it to null afterwards collapses the offsets to zero and makes
     * `onDraw` draw nothing.
     */
    var divider: Drawable? = null
    /**
     * A single reused rect avoids allocating one per child on each draw pass.
     */
    private val mBounds = Rect()

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
        private const val TAG = "HideLastDivDecoration"
    }

    init {
        val a = context.obtainStyledAttributes(ATTRS)
        divider = a.getDrawable(0)
        if (divider == null) {
            Log.w(
                TAG, "@android:attr/listDivider was not set in the theme used for this "
                        + "DividerItemDecoration. Please set that attribute all call setDrawable()"
            )
        }
        a.recycle()
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        c.save()
        val left: Int
        val right: Int

        // With `clipToPadding`, dividers are inset by the horizontal padding and clipped to the
        // padded area; otherwise they span the full width.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            c.clipRect(left, parent.paddingTop, right, parent.height - parent.paddingBottom)
        } else {
            left = 0
            right = parent.width
        }

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            if (isLastItem(child, parent)) {
                continue
            }

            parent.getDecoratedBoundsWithMargins(child, mBounds)
            // Adding `translationY` keeps the divider attached to an item while it is animated.
            val bottom = mBounds.bottom + Math.round(child.translationY)
            // The divider fills the bottom intrinsic-height pixels of the decorated bounds, which
            // is the offset reserved in `getItemOffsets`. For example, with a bottom of 300 and a
            // height of 2, it covers 298 to 300.
            val top = bottom - (divider?.intrinsicHeight ?: 0)

            divider?.setBounds(left, top, right, bottom)
            divider?.draw(c)
        }
        c.restore()
    }

    private fun isLastItem(child: View, parent: RecyclerView): Boolean {
        val adapter = parent.adapter
        // This can be `NO_POSITION` (-1) for a child being removed; that value matches neither
        // test below, so such a child keeps its divider.
        val adapterPosition = parent.getChildAdapterPosition(child)
        val layoutManager = parent.layoutManager

        return if (layoutManager is LinearLayoutManager && layoutManager.reverseLayout) {
            // In reverse layout, adapter position 0 sits at the bottom, so it is the item left
            // without a divider.
            adapterPosition == 0
        } else {
            // For example, with 5 items, position 4 gets no divider; without an adapter, no child
            // counts as last.
            adapter != null && adapterPosition == adapter.itemCount - 1
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0)
            return
        }

        if (isLastItem(view, parent)) {
            outRect.set(0, 0, 0, 0)
        } else {
            outRect.set(0, 0, 0, divider?.intrinsicHeight ?: 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Drawing needs a layout manager to have positioned the children; without one, or without
        // a divider, nothing is painted.
        if (parent.layoutManager == null || divider == null) {
            return
        }
        drawVertical(c, parent)
    }
}
