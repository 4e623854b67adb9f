package com.melvinia.beacon.chat.events

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.model.ChatEventStatus

internal class ChatSyncRepository(
    private val eventRepository: ChatEventRepository,
    private val chatApiClient: ChatDataSource
) {
    /**
     * This literal must match the ID passed to replaceEvent below, or the typing entry is never
     * found.
     */
    private fun hasAgentTypingEvent() = eventRepository.hasEvent("AGENT_IS_TYPING_EVENT_ID")

    private fun isNewEvent(eventId: String) = !eventRepository.hasEvent(eventId)

    // Loads and stores an event not yet stored locally; agent events replace a stored typing indicator if there is one.
    suspend fun handleEvent(eventId: String) {
        // IDs already stored return before any network call, so repeated deliveries of one event
        // do nothing.
        if (!isNewEvent(eventId)) {
            return
        }

        val event = chatApiClient.getChatEvent(eventId)

        when (event.isAgentEvent() && hasAgentTypingEvent()) {
            true -> eventRepository.replaceEvent(event, ChatEventStatus.received, "AGENT_IS_TYPING_EVENT_ID")
            else -> eventRepository.saveEvent(event, ChatEventStatus.received)
        }
    }
}
