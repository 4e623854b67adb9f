/*
 * Wraps a ChatEventRepository; storing an event by id delegates to its fetchEvent call.
 */
package com.melvinia.beacon.chat.events

import com.melvinia.beacon.chat.repository.ChatEventRepository

internal class ChatCacheRepository(private val eventRepository: ChatEventRepository) {

    suspend fun storeEvent(eventId: String) {
        eventRepository.fetchEvent(eventId)
    }
}
