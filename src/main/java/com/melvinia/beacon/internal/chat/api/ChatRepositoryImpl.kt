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

internal class ChatRepositoryImpl(
    private val datastore: BeaconDatastore,
    private val chatApiService: ChatApiService,
    private val chatDatastore: ChatStore,
    private val attachmentHelper: AttachmentManager
) : ChatDataSource {

    /**
     * The header is rebuilt on every access, so each request uses the current
     * chatDatastore.conversationId.
     */
    private val authHeader
        get() = "Bearer " + chatDatastore.conversationId

    override suspend fun getAgents2(): List<BeaconAgent> {
        return chatApiService.availableAgents(datastore.beaconId, datastore.installId).getOrThrow().agents
    }

    override suspend fun createChat(
        beaconId: String,
        userId: String,
        timelineEvents: List<TimelineEvent>,
        text: String?
    ): ChatEnvelopeApi {
        val apiEvents = TimelineEvent.convertTimelineEventListForApi(timelineEvents)
        // The third argument is always an empty list.
        val startBody = StartChatBody(userId, apiEvents, emptyList(), text)

        return chatApiService.startChat(authHeader, beaconId, startBody).getOrThrow()
    }

    override suspend fun endChat(): ChatEnvelopeApi {
        return chatApiService.endChat(authHeader, chatDatastore.draftText).getOrThrow()
    }

    override suspend fun getChat(chatId: String): ChatEnvelopeApi {
        return chatApiService.getChat(authHeader, chatId).getOrThrow()
    }

    override suspend fun getChatEvent(eventId: String): ChatEventApi {
        return chatApiService.getChatEvent(authHeader, chatDatastore.draftText, eventId).getOrThrow()
    }

    override suspend fun uploadAttachment(conversationId: String, attachment: ChatAttachment): ChatEventApi {
        // A null localUri throws FileNotFoundException, and then no upload request is made.
        val localUri = attachment.localUri ?: throw FileNotFoundException()
        return chatApiService.addAttachments(
            authHeader,
            conversationId,
            attachmentHelper.createFormPart(localUri, attachment.name)
        ).getOrThrow()
    }

    override suspend fun getChatEvents(): List<ChatEventApi> {
        // Paging starts at 1, and events from every page are appended in order to one list.
        return loadChatEventPages(page = 1, chatEvents = mutableListOf())
    }

    // Fetches the given page and keeps requesting following pages while the server reports more
    private suspend fun loadChatEventPages(
        page: Int,
        chatEvents: MutableList<ChatEventApi>
    ): List<ChatEventApi> {
        // Each call sends the auth header, chatDatastore.draftText and the page number.
        val response = chatApiService.getChatEvents(authHeader, chatDatastore.draftText, page).getOrThrow()
        chatEvents += response.results

        // The next page is taken from the server's reported page plus one, not from the local
        // counter. For example, a response for page 2 that has more leads to a request for page 3.
        return if (response.pagination.hasMore()) {
            // Recursion depth grows by one per page. The loop stops only when hasMore() is false.
            loadChatEventPages(response.pagination.page + 1, chatEvents)
        } else {
            chatEvents
        }
    }

    override suspend fun addMessage(
        chatId: String,
        userId: String,
        message: String,
        attachments: List<ChatAttachment>
    ): ChatEnvelopeApi {
        val addMsgBody = AddMessageBody(userId, message, attachments)

        // userId is passed both as a separate argument and inside the body.
        return chatApiService.addMessage(authHeader, chatId, userId, addMsgBody).getOrThrow()
    }

    override suspend fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi> {
        val requestBody = createRealtimeAuthRequestBody(socketId, channelName)
        return chatApiService.pusherAuth(authHeader, requestBody).getOrThrow()
    }

    override suspend fun getUser(): UserApi {
        return chatApiService.sendBeaconClosedEvent(authHeader, chatDatastore.draftText).getOrThrow()
    }

    override suspend fun getRetryDelay(): Long {
        val response = chatApiService.getCount(authHeader, chatDatastore.draftText).getOrThrow()
        // A key that is absent from results yields a delay of 0.
        return response.results[chatDatastore.draftText] ?: 0
    }
}
