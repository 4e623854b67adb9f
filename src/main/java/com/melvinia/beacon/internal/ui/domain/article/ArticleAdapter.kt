package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.core.model.BeaconArticle

/**
 * The cards of the article screen's stack: the articles opened before, oldest first, and the
 * current one last, on top. Each card renders its article in a [BeaconArticleWebView] followed by
 * its related articles, which open in place of it.
 */
internal class ArticleAdapter(
    private val context: Context,
    private val onArticleCardRemovedListener: (Int) -> Unit,
    private val onArticleClickedListener: (String) -> Unit,
    private val onArticleChangeRequestedListener: (String) -> Unit
) : BaseAdapter() {

    private val articles = mutableListOf<BeaconArticle>()

    /**
     * Reading this before the first setCurrentArticle throws.
     */
    lateinit var currentArticle: BeaconArticle
        private set

    fun addAll(stacked: List<BeaconArticle>) {
        // Earlier articles go in front in their given order, ahead of any current one.
        articles.addAll(0, stacked)
        notifyDataSetChanged()
    }

    fun setCurrentArticle(article: BeaconArticle) {
        currentArticle = article
        // An article equal to the current top card is not added a second time.
        if (articles.lastOrNull() != article) articles.add(article)
        notifyDataSetChanged()
    }

    /** Drops the card at [position]; the top card is removed by its own close control. */
    fun removeArticleAt(position: Int) {
        // An out-of-range position is ignored. If the list ends up empty, currentArticle keeps its
        // previous value.
        if (position in articles.indices) articles.removeAt(position)
        articles.lastOrNull()?.let { currentArticle = it }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = articles.size

    override fun getItem(position: Int): BeaconArticle = articles[position]

    /**
     * The id is the position, so it changes when an earlier card is removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val article = getItem(position)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(android.R.color.white)
            addView(TextView(context).apply {
                text = "×"
                // Reports the top card's index, read at the moment of the tap.
                setOnClickListener { onArticleCardRemovedListener(articles.lastIndex) }
            })
            // Links in the article go to the click listener. The trailing callback does nothing.
            addView(BeaconArticleWebView(context).apply { loadArticle(article, onArticleClickedListener) {} })
            article.related.forEach { related ->
                addView(TextView(context).apply {
                    text = related.name
                    // Related articles send their id to the change-requested listener.
                    setOnClickListener { onArticleChangeRequestedListener(related.id) }
                })
            }
        }
    }
}
