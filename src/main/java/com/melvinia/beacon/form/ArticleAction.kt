/*
 * Intents an article view can emit: nothing, open an article by id, or follow a link.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.redux.ViewIntent

internal sealed class ArticleAction : ViewIntent {

  object EmptyArticleAction : ArticleAction()
  data class OpenArticle(val articleId: String) : ArticleAction()
  data class OpenArticleLink(
	val url: String,
	val linkedArticleIds: Map<String, String>?
  ) : ArticleAction()
}
