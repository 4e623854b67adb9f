/*
 * Scroll listener that asks a subclass for the next page when the last visible row nears the end
 * of the list. After each request, isLoading holds off further requests until finishLoading,
 * stopPaging or restart clears it.
 */
package com.melvinia.beacon.internal.ui.common.paging

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    private val startPage = 1
    private val visibleThreshold = 3
    private var currentPage = 0
    private var isLoading = false
    private var hasMore = true

    fun stopPaging() {
        isLoading = false
        hasMore = false
    }

    fun finishLoading() {
        isLoading = false
    }

    fun restart() {
        currentPage = startPage
        isLoading = false
        hasMore = true
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        (layoutManager).also {
            val totalItemCount = it.itemCount
            val lastVisibleItem = it.findLastVisibleItemPosition()
            // E.g. with 20 items, last visible 17 gives 20 > 20 and no load, while 18 gives 21 >
            // 20 and a load.
            val hasHitThreshold = lastVisibleItem + visibleThreshold > totalItemCount

            if (view.adapter != null &&
                hasMore &&
                !isLoading &&
                hasHitThreshold &&
                view.adapter!!.itemCount > visibleThreshold) {
                // From a fresh listener the first request is page 1, and after restart it is page
                // 2.
                currentPage++
                onLoadMore(currentPage, totalItemCount, view)
                isLoading = true
            }
        }
    }

    abstract fun onLoadMore(currentPage: Int, totalItemsCount: Int, view: RecyclerView)
}
