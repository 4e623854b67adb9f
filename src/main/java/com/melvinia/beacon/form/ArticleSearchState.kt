/*
 * Describes article search results a view can show: no articles found, a first page of articles,
 * or a further page, each with a more-pages flag.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.redux.ViewState

internal sealed class ArticleSearchState : ViewState {
    data class NoArticlesFound(val messagingEnabled: Boolean) : ArticleSearchState()
    data class Articles(
        val articles: List<BeaconArticleSearch>,
        val hasMorePages: Boolean,
        val messagingEnabled: Boolean
    ) : ArticleSearchState()

    /**
     * MoreArticles has no messagingEnabled flag, so that setting comes only from NoArticlesFound
     * or Articles.
     */
    data class MoreArticles(
        val articles: List<BeaconArticleSearch>,
        val hasMorePages: Boolean
    ) : ArticleSearchState()
}
