package com.melvinia.beacon.internal.ui.common.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A pull-to-refresh layout whose child is not its direct scrolling view: a pull starts a refresh
 * only when the [ViewDelegate] says the content is ready for it.
 */
internal class DelegatedSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    private var viewDelegate: ViewDelegate? = null

    fun setViewDelegate(delegate: ViewDelegate) {
        viewDelegate = delegate
    }

    /**
     * SwipeRefreshLayout refreshes only when the child cannot scroll up, hence the negation.
     * Without a delegate the default check applies.
     */
    override fun canChildScrollUp(): Boolean =
        viewDelegate?.let { !it.isReadyForPull() } ?: super.canChildScrollUp()
}
