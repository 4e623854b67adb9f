/*
 * Shows article search results as a list: the adapter inflates one row layout and returns a view
 * holder that fills it from a BeaconArticleSearch. Row taps go to the click callback given to the
 * constructor. The parent adapter is set up with hasMore as false.
 */
package com.melvinia.beacon.internal.ui.domain.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.paging.PagingAdapter
import com.melvinia.beacon.internal.ui.extensions.bindPreviewText
import com.melvinia.beacon.ui.R

internal class ArticleSearchAdapter(
    itemClick: (BeaconArticleSearch) -> Unit,
    beaconColours: BeaconColours
) : PagingAdapter<BeaconArticleSearch>(
    itemClick,
    hasMore = false,
    beaconColours = beaconColours
) {

    override fun createItemViewHolder(parent: ViewGroup): PagingAdapter.PagingViewHolder<BeaconArticleSearch> {
        // Passing the parent with attachToRoot false applies the parent's layout params, while the
        // RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.context).inflate(getItemType(), parent, false)
        return ArticleSearchViewHolder(view)
    }

    /**
     * The layout resource id also serves as the item view type.
     */
    override fun getItemType(): Int = R.layout.hs_beacon_view_search_item

    internal class ArticleSearchViewHolder(private val view: View) :
        PagingAdapter.PagingViewHolder<BeaconArticleSearch>(view) {
        private val titleView = view.findViewById<TextView>(R.id.article_title)
        private val previewView = view.findViewById<TextView>(R.id.article_preview)

        override fun bind(
            articleSearch: BeaconArticleSearch,
            itemClick: (BeaconArticleSearch) -> Unit
        ) {
            titleView.text = articleSearch.name
            bindPreviewText(articleSearch.preview, previewView)
            // The listener is set again on every bind, so a recycled row reports the item it shows
            // now.
            view.setOnClickListener { itemClick(articleSearch) }
        }
    }
}
