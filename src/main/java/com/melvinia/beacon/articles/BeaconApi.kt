package com.melvinia.beacon.articles

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import java.io.IOException

/**
 * Each method is a Kotlin suspend function; a failed request may throw IOException.
 */
internal interface BeaconApi {
  @Throws(IOException::class)
  suspend fun fetchAgents(): List<BeaconAgent>

  @Throws(IOException::class)
  suspend fun fetchArticle(articleId: String): BeaconArticle

  @Throws(IOException::class)
  suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion>

  /**
   * An implementation may return a cached config instead of fetching one, as BeaconRepository does
   * within its TTL.
   */
  @Throws(IOException::class)
  suspend fun fetchConfig(): BeaconConfig

  @Throws(IOException::class)
  suspend fun fetchConversation(conversationId: String): BeaconConversation

  /**
   * The int argument is the page, passed alongside the conversation id.
   */
  @Throws(IOException::class)
  suspend fun fetchConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi

  /**
   * The int argument is the page, the only input.
   */
  @Throws(IOException::class)
  suspend fun fetchConversations(page: Int): BeaconConversationsApi

  /**
   * May return an empty list without making any request, as BeaconRepository does when custom
   * fields are disabled.
   */
  @Throws(IOException::class)
  suspend fun fetchCustomFields(): List<BeaconCustomField>

  @Throws(IOException::class)
  suspend fun fetchUnreadCount(): Int

  /**
   * Takes a query string and a page, and delivers a BeaconArticleSearchApi.
   */
  @Throws(IOException::class)
  suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi
}
