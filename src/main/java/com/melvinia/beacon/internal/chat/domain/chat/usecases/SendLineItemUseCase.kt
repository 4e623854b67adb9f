package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatIdGenerator
import com.melvinia.beacon.internal.chat.data.local.db.UserDbSamples
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper

internal class SendLineItemUseCase(
    private val chatIdGenerator: ChatIdGenerator,
    private val chatEventRepository: ChatEventRepository,
    private val mapper: Mapper
) {
    /**
     * Stores a line item locally, authored by the system user, under a fresh client id from the
     * id generator. It is saved as received rather than sent.
     */
    fun sendLineItem(message: String) {
        val user = UserDbSamples.system()
        val userApi = mapper.mapToApi(user)
        val event = ChatEventApi(
            id = chatIdGenerator.generateId(),
            type = ChatEventType.lineItem,
            body = message,
            author = userApi
        )
        chatEventRepository.saveEvent(event, ChatEventStatus.received)
    }
}
