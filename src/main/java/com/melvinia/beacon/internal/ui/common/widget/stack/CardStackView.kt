package com.melvinia.beacon.internal.ui.common.widget.stack

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.widget.BaseAdapter
import android.widget.FrameLayout

/**
 * Shows an adapter's items as a stack of cards, the last item on top, and redraws the stack
 * whenever the adapter's data changes.
 */
internal class CardStackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var adapter: BaseAdapter? = null

    private val observer = object : DataSetObserver() {
        // Any data change rebuilds the whole stack.
        override fun onChanged() = layoutCards()
    }

    fun setAdapter(adapter: BaseAdapter) {
        // The old adapter is unregistered so its changes no longer redraw this view.
        this.adapter?.unregisterDataSetObserver(observer)
        this.adapter = adapter
        adapter.registerDataSetObserver(observer)
        layoutCards()
    }

    private fun layoutCards() {
        // Every card view is rebuilt from scratch, with no views reused.
        removeAllViews()
        adapter?.let { cards ->
            for (position in 0 until cards.count) addView(cards.getView(position, null, this))
        }
    }
}
