/*
 * Shows a list of items plus one extra loading row after the last item while loadingMore is set.
 * getItemCount and getItemViewType account for that row and give it the loading layout id as its
 * view type. Binding and holder creation branch on whether a type equals the subclass's
 * getItemType. Subclasses supply the item holder and its type. Callers append pages with addItems
 * and toggle the loading row with showLoadingMore and hideLoadingMore.
 */
package com.melvinia.beacon.internal.ui.common.paging

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.ui.R

internal abstract class PagingAdapter<T>(
    private val itemClick: ((T) -> Unit),
    hasMore: Boolean,
    private val beaconColours: BeaconColours
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items = mutableListOf<T>()

    private fun item(position: Int): T = items[position]

    /**
     * This count includes the loading row, so while that row shows, the result is the loading
     * row's position.
     */
    private fun lastIndex(): Int = itemCount - 1

    private var loadingMore = false

    private fun isLoadingMore(): Boolean = loadingMore

    /**
     * E.g. 10 items with the loading row give 11, and the row sits at position 10.
     */
    override fun getItemCount() = items.size + (if (isLoadingMore()) 1 else 0)

    // The loading row uses its layout id as its view type
    override fun getItemViewType(position: Int) =
        when (position) {
            lastIndex() -> {
                if (isLoadingMore()) {
                    R.layout.hs_beacon_view_list_loading_more_item
                } else {
                    getItemType()
                }
            }
            else -> getItemType()
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewItemType = getItemViewType(position)
        // Any type other than getItemType is taken as the loading row, so getItemType must differ
        // from the loading layout id.
        if (viewItemType == getItemType()) {
            val anItem = item(position)
            @Suppress("UNCHECKED_CAST")
            val itemHolder = holder as PagingViewHolder<T>
            itemHolder.bind(
                anItem,
                itemClick
            )
        } else {
            val loadingHolder = holder as LoadingViewHolder
            loadingHolder.bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == getItemType()) {
            createItemViewHolder(parent)
        } else {
            val view =
                inflater.inflate(R.layout.hs_beacon_view_list_loading_more_item, parent, false)
            return LoadingViewHolder(view, beaconColours)
        }
    }

    fun clear() {
        // loadingMore is left as is, so a showing loading row stays as the only row.
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(moreResults: List<T>) {
        // E.g. with 5 items and no loading row, lastIndex is 4, so new items are reported from
        // position 5. With 0 or 1 rows, the whole list is refreshed.
        val lastIndex = itemCount - 1

        items.addAll(moreResults)

        if (lastIndex < 1) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(lastIndex + 1, moreResults.size)
        }
    }

    /**
     * Must be called while the loading row is showing; that row stands after the last item.
     */
    fun hideLoadingMore() {
        loadingMore = false
        notifyItemRemoved(items.size)
    }

    fun showLoadingMore() {
        loadingMore = true
        // With the flag set, lastIndex() is items.size, which is the new row's position.
        notifyItemInserted(lastIndex())
    }

    abstract fun createItemViewHolder(parent: ViewGroup): PagingViewHolder<T>
    abstract fun getItemType(): Int

    abstract class PagingViewHolder<U>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(
            item: U,
            itemClick: ((U) -> Unit)
        )
    }

    class LoadingViewHolder(view: View, private val colours: BeaconColours) :
        RecyclerView.ViewHolder(view) {
        private val progressBar = itemView.findViewById<ProgressBar>(R.id.beacon_list_loading)

        fun bind() {
            with(progressBar) {
                isIndeterminate = true
                applyBeaconColor(colours)
            }
        }
    }
}
