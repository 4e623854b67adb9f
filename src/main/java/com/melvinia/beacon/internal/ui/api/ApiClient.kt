/*
 * Every call suspends and returns the parsed result directly. Listings are paged: the caller
 * passes a page number and gets back items together with BeaconPaging. sendReply takes attachment
 * ids as strings, which is the type uploadAttachment returns. The calls cover conversations,
 * attachments, articles, customer identity, push tokens, config, agents and the chat token.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser
import okhttp3.ResponseBody

/**
 * The Beacon API as the SDK calls it: BeaconUiApiClient over the network, MockBeaconApi with
 * canned answers.
 */
internal interface ApiClient {
    /**
     * Returns one page of conversation previews and its paging.
     */
    suspend fun fetchConversations(page: Int): BeaconConversationsApi
    suspend fun fetchConversation(conversationId: String): BeaconConversation
    /**
     * Pages through one conversation's threads; the result carries its own paging.
     */
    suspend fun fetchConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi
    suspend fun sendReply(conversationId: String, message: String, attachmentIds: MutableList<String>)
    /**
     * A single call sends the form values, the custom fields, the timeline events and the session
     * attributes, and returns a String.
     */
    suspend fun createConversation(
        formFieldValues: FormFieldValues,
        customFieldValues: List<BeaconCustomFieldValue>,
        latestEvents: List<TimelineEvent>,
        sessionAttributes: Map<String, String>
    ): String
    suspend fun uploadAttachment(attachment: Attachment): String
    /**
     * Both downloads hand back the raw OkHttp ResponseBody; the caller reads the stream and must
     * close it.
     */
    suspend fun downloadAttachment(attachmentId: String): ResponseBody
    suspend fun downloadThreadAttachment(conversationId: String, attachmentId: String): ResponseBody
    /**
     * Reports success only as a Boolean; registerPushToken below does the same.
     */
    suspend fun subscribeToConversation(conversationId: String): Boolean
    suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi
    suspend fun fetchArticle(articleId: String): BeaconArticle
    suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion>
    suspend fun identifyCustomer(user: BeaconUser): BeaconCustomerStatus
    suspend fun fetchConversationsCount(): Int
    suspend fun registerPushToken(pushToken: String): Boolean
    suspend fun fetchBeaconConfig(): BeaconConfig
    suspend fun fetchAgents(): List<BeaconAgent>
    suspend fun fetchCustomFields(): List<BeaconCustomField>
    /**
     * The only call whose result can be null.
     */
    suspend fun fetchChatToken(name: String): String?
}
