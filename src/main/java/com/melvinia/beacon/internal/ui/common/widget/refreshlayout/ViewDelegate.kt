package com.melvinia.beacon.internal.ui.common.widget.refreshlayout

/**
 * Tells a [DelegatedSwipeRefreshLayout] whether the content it wraps is at its top.
 */
internal interface ViewDelegate {
    /**
     * True when the wrapped content is at its top and a pull should refresh.
     */
    fun isReadyForPull(): Boolean
}
