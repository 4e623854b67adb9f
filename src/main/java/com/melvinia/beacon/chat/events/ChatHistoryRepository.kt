package com.melvinia.beacon.chat.events

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.model.Mapper

/**
 * The chat's past events; the chat domain binds it with these three dependencies, and nothing
 * reads it yet.
 */
internal class ChatHistoryRepository(
    private val chatApiClient: ChatDataSource,
    private val eventRepository: ChatEventRepository,
    private val mapper: Mapper
)
