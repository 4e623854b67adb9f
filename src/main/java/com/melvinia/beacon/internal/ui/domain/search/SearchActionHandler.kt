/*
 * Turns search intents into view states. handle sends DoInitialSearch to a first-page search and
 * DoSearch to a load of the given page. Each runs in a coroutine on uiContext, moves the
 * repository search onto ioContext, and reports progress only through postViewState. A first
 * search posts Loading, records the query in the timeline cache, reads the messaging flag from the
 * config, and then posts either NoArticlesFound or Articles. A page load posts Completed and then
 * MoreArticles.
 */
package com.melvinia.beacon.internal.ui.domain.search

import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.form.ArticleSearchState.Articles
import com.melvinia.beacon.form.ArticleSearchState.MoreArticles
import com.melvinia.beacon.form.ArticleSearchState.NoArticlesFound
import com.melvinia.beacon.form.SearchAction.DoInitialSearch
import com.melvinia.beacon.form.SearchAction.DoSearch
import com.melvinia.beacon.search.TimelineEventCache
import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.redux.ViewState.Completed
import com.melvinia.beacon.redux.ViewState.FatalFailure
import com.melvinia.beacon.redux.ViewState.Failure
import com.melvinia.beacon.redux.ViewState.Loading
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two contexts default to Main and IO. Passing other contexts changes where the posting steps
 * and the search calls run.
 */
internal class SearchActionHandler(
    private val repository: BeaconApi,
    private val tracker: TimelineEventCache,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : StateEventViewModel() {

    private fun search(query: String) {
        GlobalScope.launch(uiContext) {
            try {
                postViewState(Loading)

                val articles = withContext(ioContext) {
                    // A new query always starts at page 1, and later pages come through loadPage.
                    repository.searchArticles(query, 1)
                }

                // The query is recorded only after the search returns; if searchArticles throws,
                // no event is added.
                tracker.add(TimelineEvent.Search(query = query))

                // The config is fetched after the search. If the fetch throws, the run ends in
                // Failure even though articles were already found.
                val contactFormEnabled = repository.fetchConfig().messagingEnabled

                // An empty result still carries contactFormEnabled, so both outcomes report the
                // messaging flag.
                if (articles.items.isEmpty()) {
                    postViewState(NoArticlesFound(contactFormEnabled))
                } else {
                    postViewState(
                        Articles(
                            articles.items,
                            articles.paging.hasMore(),
                            contactFormEnabled
                        )
                    )
                }
            } catch (e: Exception) {
                // Any exception from the search, the tracking or the config fetch ends up here as
                // Failure.
                postViewState(Failure(e))
            }
        }
    }

    private fun loadPage(
        query: String,
        page: Int
    ) {
        GlobalScope.launch(uiContext) {
            try {
                // Unlike search, this posts Completed rather than Loading before the request
                // starts.
                postViewState(Completed)
                val articles = withContext(ioContext) {
                    repository.searchArticles(query, page)
                }

                postViewState(
                    MoreArticles(
                        articles.items,
                        articles.paging.hasMore()
                    )
                )
            } catch (e: Exception) {
                // Page-load errors are posted as FatalFailure, while errors in the first search
                // are posted as Failure.
                postViewState(FatalFailure(e))
            }
        }
    }

    override fun handle(
        action: ViewIntent,
        previousState: ViewState
    ) {
        // Any other intent falls through with no effect, and previousState is not read.
        when (action) {
            is DoInitialSearch -> search(action.query)
            is DoSearch -> loadPage(action.query, action.page)
        }
    }
}
