/*
 * Turns article intents into view states. Opening an article fetches it on the IO context, records
 * a viewed event and posts the growing list of opened articles. A followed link either opens the
 * article it maps to or posts an external-link state. The articles list acts as a stack shared by
 * every fetch, and EmptyArticleAction pops its top entry without posting a state.
 */
package com.melvinia.beacon.internal.ui.domain.article

import com.melvinia.beacon.form.ArticleAction.EmptyArticleAction
import com.melvinia.beacon.form.ArticleAction.OpenArticle
import com.melvinia.beacon.form.ArticleAction.OpenArticleLink
import com.melvinia.beacon.form.ArticleState.Article
import com.melvinia.beacon.form.ArticleState.EmptyArticleState
import com.melvinia.beacon.form.ArticleState.ErrorState
import com.melvinia.beacon.form.ArticleState.ExternalLink
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.search.TimelineEventCache
import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.ui.extensions.is404
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import kotlin.coroutines.CoroutineContext

internal class ArticleMiddleware(
        private val repository: BeaconApi,
        private val tracker: TimelineEventCache,
        private val uiContext: CoroutineContext = Dispatchers.Main,
        private val ioContext: CoroutineContext = Dispatchers.IO
) : StateEventViewModel() {

    /**
     * Opened articles in the order they were opened; each Article state is handed this same list.
     */
    private val articles = mutableListOf<BeaconArticle>()

    private fun fetchArticle(action: OpenArticle) {
        // Starting on uiContext keeps state posting and list changes there, and only the
        // repository call moves to ioContext.
        GlobalScope.launch(uiContext) {
            try {
                postViewState(ViewState.Loading)
                val article = withContext(ioContext) {
                    repository.fetchArticle(action.articleId)
                }
                // The event is tracked before the article is stored, so if tracking throws, the
                // catch posts ErrorState and the list is left unchanged.
                tracker.add(TimelineEvent.ArticleViewed(title = article.name))
                articles.add(article)
                postViewState(Article(articles))
            } catch (e: Throwable) {
                if (e is HttpException) {

                    // A 404 posts EmptyArticleState; any other HTTP or non-HTTP failure posts
                    // ErrorState.
                    if (e.is404()) {
                        postViewState(EmptyArticleState)
                    } else {
                        postViewState(ErrorState(e))
                    }

                } else {
                    postViewState(ErrorState(e))
                }
            }
        }
    }

    private fun postViewEvent(action: OpenArticleLink) {
        val linkedIds = action.linkedArticleIds
        if (linkedIds != null && linkedIds.containsKey(action.url)) {
            // If the map holds the URL with a null value, nothing is fetched or posted.
            linkedIds[action.url]?.let {
                val action = OpenArticle(it)
                fetchArticle(action)
            }
        } else {
            postViewState(ExternalLink(action.url))
        }
    }

    private fun removeLastArticle() {
        // Needs at least one opened article; on an empty list lastIndex is -1 and removeAt throws.
        articles.removeAt(articles.lastIndex)
    }

    override fun handle(action: ViewIntent, previousState: ViewState) {
        if (action is OpenArticle) {
            fetchArticle(action)
        } else if (action is OpenArticleLink) {
            postViewEvent(action)
        } else if (action is EmptyArticleAction) {
            removeLastArticle()
        } else {
            // Any other intent posts ViewState.Empty.
            postViewState(ViewState.Empty)
        }
    }
}
