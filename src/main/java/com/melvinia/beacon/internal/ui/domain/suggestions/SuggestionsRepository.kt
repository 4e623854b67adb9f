package com.melvinia.beacon.internal.ui.domain.suggestions

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.form.SuggestionsState
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.model.SuggestedArticle
import timber.log.Timber

/**
 * This use case retrieves suggestions of articles, along with information
 * about whether there are previous messages associated with the current user.
 * <p>
 * Based on the response that it gets, it will create the appropriate {@link
 * SuggestionsState} to be displayed
 *
 * @see SuggestionsState.Suggestions
 * @see SuggestionsState.EmptySuggestionsState
 */
internal class SuggestionsRepository(
  private val datastore: BeaconDatastore,
  private val repository: BeaconApi
) {

  private fun filterValidArticles(
    list: List<SuggestedArticle>
  ): List<SuggestedArticle> {
    val articles = mutableListOf<SuggestedArticle>()
    list.forEach {
      if (it.isValid()) {
        articles.add(it)
      }
    }

    // Only valid entries count toward the limit of 5, and the first ones in list order are kept.
    // For example, 7 entries with 1 invalid leave 6 valid ones, and the first 5 of those are kept.
    return if (articles.size > 5) {
      Timber.w("You cannot suggest more than 5 articles. Leaving the first 5 on the list.")
      articles.subList(0, 5)
    } else {
      articles
    }
  }

  internal suspend fun buildSuggestions(
    list: List<SuggestedArticle>
  ): List<BeaconArticleSuggestion> {
    val suggestions = mutableListOf<BeaconArticleSuggestion>()

    // Articles are fetched one at a time in list order. If any fetch fails, the exception
    // propagates and loadState returns Failure.
    for (article in list) {
      when (article) {
        is SuggestedArticle.SuggestedArticleWithId -> {
          val fetchedArticle = repository.fetchArticle(
            article.id
          )
          suggestions.add(
            BeaconArticleSuggestion.fromArticle(fetchedArticle)
          )
        }
        is SuggestedArticle.SuggestedArticleWithUrl -> {
          suggestions.add(
            BeaconArticleSuggestion.fromOverride(article)
          )
        }
        // Raw JSON entries are never valid, so the filter before this loop leaves none.
        is SuggestedArticle.SuggestedArticleJson -> Unit
      }
    }

    return suggestions
  }

  internal suspend fun getSuggestions(): List<BeaconArticleSuggestion> {
    val filteredList = filterValidArticles(datastore.suggestionArticles)

    // When no configured article is valid, including an empty list, the server's own suggestions
    // are used instead.
    return if (filteredList.isEmpty()) {
      repository.fetchArticleSuggestions()
    } else {
      buildSuggestions(filteredList)
    }
  }

  suspend fun loadState(): ViewState {
    return try {
      val config = repository.fetchConfig()
      val docsEnabled = config.docsEnabled
      val messagingEnabled = config.messagingEnabled

      when {
        // When docs are disabled, the empty state is returned without fetching any suggestions.
        docsEnabled.not() -> SuggestionsState.EmptySuggestionsState
        else -> {
          val suggestions = getSuggestions()
          when {
            messagingEnabled.not() -> SuggestionsState.Suggestions(
              suggestions = suggestions,
              showGetInTouch = false,
              previousMessages = false
            )
            else -> {
              val showContactFormAlways = config.messaging.contactForm.showGetInTouch

              // The unread count is only checked for users with an email. The flag is only ever
              // set to true here, so a true value from an earlier load persists.
              if (datastore.userHasEmail()) {
                if (repository.fetchUnreadCount() > 0) {
                  datastore.hasPreviousConversations = true
                }
              }

              // showGetInTouch here comes from the contact form settings, not from config.messagingEnabled.
              SuggestionsState.Suggestions(
                suggestions = suggestions,
                showGetInTouch = showContactFormAlways,
                previousMessages = datastore.hasPreviousConversations
              )
            }
          }
        }
      }
    } catch (throwable: Throwable) {
      ViewState.Failure(throwable)
    }
  }
}
