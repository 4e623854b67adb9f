package com.melvinia.beacon.articles;

import com.melvinia.beacon.internal.core.model.BeaconArticle;
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi;
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion;
import com.melvinia.beacon.internal.core.model.BeaconConfig;
import com.melvinia.beacon.internal.ui.model.BeaconAgent;
import com.melvinia.beacon.internal.ui.model.BeaconConversation;
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi;
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi;
import com.melvinia.beacon.internal.ui.model.BeaconCustomField;

import java.io.IOException;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Each method is a Kotlin suspend function. The Object returned is either the result or the
 * coroutine suspension marker, and the result is delivered through the continuation.
 */
public interface BeaconApi {
  Object fetchAgents(Continuation<? super List<BeaconAgent>> continuation) throws IOException;

  Object fetchArticle(
      String str, Continuation<? super BeaconArticle> continuation) throws IOException;

  Object fetchArticleSuggestions(Continuation<? super List<BeaconArticleSuggestion>> continuation)
      throws IOException;

  Object fetchConfig(Continuation<? super BeaconConfig> continuation) throws IOException;

  Object fetchConversation(
      String str, Continuation<? super BeaconConversation> continuation) throws IOException;

  /**
   * The int argument is passed alongside the string id; its meaning is not shown here.
   */
  Object fetchConversationThreads(String str, int i,
      Continuation<? super BeaconConversationThreadsApi> continuation) throws IOException;

  /**
   * The int argument is the only input besides the continuation.
   */
  Object fetchConversations(
      int i, Continuation<? super BeaconConversationsApi> continuation) throws IOException;

  Object fetchCustomFields(Continuation<? super List<BeaconCustomField>> continuation)
      throws IOException;

  Object fetchUnreadCount(Continuation<? super Integer> continuation) throws IOException;

  /**
   * Takes a query string and an int, and delivers a BeaconArticleSearchApi.
   */
  Object searchArticles(String str, int i,
      Continuation<? super BeaconArticleSearchApi> continuation) throws IOException;
}
