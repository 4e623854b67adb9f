/*
 * Defines the chat operations as suspend functions that return decoded models instead of raw HTTP
 * responses, so callers never deal with status codes. getChatEvent, getChatEvents, endChat,
 * sendBeaconClosedEvent and getEventsCount take no chat id, so an implementation must already know
 * which chat is current.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.TimelineEvent

/**
 * Chat operations used by the rest of the chat code; implemented by ChatApiClient and
 * MockChatDataSource.
 */
internal interface ChatDataSource {
    suspend fun createChat(chatId: String, subject: String, events: List<TimelineEvent>, installId: String?): ChatEnvelopeApi
    suspend fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi>
    suspend fun getChatEvent(eventId: String): ChatEventApi
    suspend fun getChatEvents(): List<ChatEventApi>
    suspend fun getChat(chatId: String): ChatEnvelopeApi
    suspend fun uploadAttachment(chatId: String, attachment: ChatAttachment): ChatEventApi
    /**
     * attachments defaults to an empty list, so a plain text message can leave it out; overriding
     * methods inherit this default.
     */
    suspend fun addMessage(chatId: String, messageId: String, body: String, attachments: List<ChatAttachment> = emptyList()): ChatEnvelopeApi
    suspend fun endChat(): ChatEnvelopeApi
    suspend fun sendBeaconClosedEvent(): UserApi
    /**
     * How many events the server holds for the current chat.
     */
    suspend fun getEventsCount(): Long
    /**
     * Returns agents as UI BeaconAgent models rather than as an API type.
     */
    suspend fun getAgents(): List<BeaconAgent>
}
