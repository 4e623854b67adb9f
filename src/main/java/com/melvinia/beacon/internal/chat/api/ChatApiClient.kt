/*
 * Implements ChatDataSource by forwarding each chat operation to chatApiService and passing every
 * response through getOrThrow before returning it. Most requests carry a bearer header built from
 * the stored chat token, while the agent lookup is identified by the datastore's beacon and
 * install ids instead. Methods that take no chatId read chatDatastore.chatId, so the store must
 * hold the active chat id and token before they are called. The full event history is gathered by
 * following server pagination page by page into one list.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.internal.chat.extensions.getOrThrow
import com.melvinia.beacon.internal.chat.model.AddMessageBody
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.StartChatBody
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.chat.model.createRealtimeAuthRequestBody
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import java.io.FileNotFoundException

internal class ChatApiClient(
    private val datastore: BeaconDatastore,
    private val chatApiService: ChatApiService,
    private val chatDatastore: ChatStore,
    private val attachmentHelper: AttachmentManager
) : ChatDataSource {

    /**
     * The header is rebuilt on every access, so each request uses the current
     * chatDatastore.chatToken.
     */
    private val authHeader
        get() = "Bearer " + chatDatastore.chatToken

    override suspend fun getAgents(): List<BeaconAgent> {
        // Unlike the other calls, this sends no auth header; the request is identified only by
        // beaconId and installId from the datastore.
        return chatApiService.availableAgents(datastore.beaconId, datastore.installId).getOrThrow().agents
    }

    override suspend fun createChat(
        chatId: String,
        subject: String,
        events: List<TimelineEvent>,
        installId: String?
    ): ChatEnvelopeApi {
        // Timeline events are converted to their API form before being placed in the start body;
        // installId may be null and is passed on unchanged.
        val apiEvents = TimelineEvent.convertTimelineEventListForApi(events)
        val startBody = StartChatBody(subject, apiEvents, emptyList(), installId)

        return chatApiService.startChat(authHeader, chatId, startBody).getOrThrow()
    }

    override suspend fun endChat(): ChatEnvelopeApi {
        // Ends whichever chat id is currently stored, not one chosen by the caller.
        return chatApiService.endChat(authHeader, chatDatastore.chatId).getOrThrow()
    }

    override suspend fun getChat(chatId: String): ChatEnvelopeApi {
        return chatApiService.getChat(authHeader, chatId).getOrThrow()
    }

    override suspend fun getChatEvent(eventId: String): ChatEventApi {
        return chatApiService.getChatEvent(authHeader, chatDatastore.chatId, eventId).getOrThrow()
    }

    override suspend fun uploadAttachment(chatId: String, attachment: ChatAttachment): ChatEventApi {
        // A missing localUri stops the upload with FileNotFoundException before any request is
        // built or sent.
        val localUri = attachment.localUri ?: throw FileNotFoundException()
        return chatApiService.addAttachments(
            authHeader,
            chatId,
            attachmentHelper.createFormPart(localUri, attachment.name)
        ).getOrThrow()
    }

    override suspend fun getChatEvents(): List<ChatEventApi> {
        // Starts at page 1 with an empty list that every recursive call appends to and finally
        // returns.
        return loadChatEventPages(page = 1, chatEvents = mutableListOf())
    }

    // Fetches the given page and keeps requesting following pages while the server reports more
    private suspend fun loadChatEventPages(
        page: Int,
        chatEvents: MutableList<ChatEventApi>
    ): List<ChatEventApi> {
        // Each call sends the auth header, chatDatastore.chatId and the page number.
        val response = chatApiService.getChatEvents(authHeader, chatDatastore.chatId, page).getOrThrow()
        // Results are appended before hasMore is checked, so the last page's events are included
        // too.
        chatEvents += response.results

        return if (response.pagination.hasMore()) {
            // The next page comes from the page number the server reports, not a local counter: a
            // response for page 2 with more pending leads to a request for page 3. Each further
            // page adds one level of recursion.
            loadChatEventPages(response.pagination.page + 1, chatEvents)
        } else {
            chatEvents
        }
    }

    override suspend fun addMessage(
        chatId: String,
        messageId: String,
        body: String,
        attachments: List<ChatAttachment>
    ): ChatEnvelopeApi {
        val addMsgBody = AddMessageBody(messageId, body, attachments)

        // messageId is passed both as a separate argument and inside the body.
        return chatApiService.addMessage(authHeader, chatId, messageId, addMsgBody).getOrThrow()
    }

    override suspend fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi> {
        val requestBody = createRealtimeAuthRequestBody(socketId, channelName)
        return chatApiService.pusherAuth(authHeader, requestBody).getOrThrow()
    }

    override suspend fun sendBeaconClosedEvent(): UserApi {
        return chatApiService.sendBeaconClosedEvent(authHeader, chatDatastore.chatId).getOrThrow()
    }

    override suspend fun getEventsCount(): Long {
        // The count response is keyed by chat id and is looked up with the same stored chatId that
        // was sent.
        val response = chatApiService.getCount(authHeader, chatDatastore.chatId).getOrThrow()
        // A chat that is absent from results has a count of 0.
        return response.results[chatDatastore.chatId] ?: 0
    }
}
