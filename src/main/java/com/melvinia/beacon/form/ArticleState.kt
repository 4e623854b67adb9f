/*
 * States an article view can show: nothing, a list of articles, an external URL, or an error
 * wrapping a Throwable.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.redux.ViewState

internal sealed class ArticleState : ViewState {

  object EmptyArticleState : ArticleState()
  class ErrorState(
	error: Throwable
  ) : ViewState.Failure(error)

  data class Article(val articles: List<BeaconArticle>) : ArticleState()
  data class ExternalLink(val url: String) : ArticleState()
}
