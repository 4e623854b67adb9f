/*
 * Acknowledges incoming chat messages by fetching events and keeping message events whose author
 * id differs from the current customer's. Each one is saved and sent with received status. Any
 * failure goes to the chat error handler instead of being thrown, so a caller such as the chat
 * loader carries on.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType

internal class RefreshEventsUseCase(
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend fun markIncomingEventsReceived() {
        try {
            val events = eventRepository.fetchEvents()
            val user = chatRepository.getCurrentCustomerOrEmpty()

            events
                .filter { isFromOtherUser(it, user.id) }
                .forEach {
                    eventRepository.saveAndSendEvent(it, ChatEventStatus.received)
                }
        } catch (e: Throwable) {
            chatErrorHandler.handleAgentEndChat(e)
        }
    }

    /**
     * An event with no author counts as from another user, since its null author id never equals
     * the customer id.
     */
    private fun isFromOtherUser(
        it: ChatEventApi,
        userId: Long
    ) = it.type == ChatEventType.message && it.author?.id != userId
}
