/*
 * Sends the customer's typing flag as a realtime presence update, mapping the current customer to
 * its API form. Nothing is sent while the service reports no connection.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.internal.chat.realtime.pusher.PusherService
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.internal.chat.model.Mapper

internal class CustomerTypingUseCase(
    private val chatRepository: ChatRepository,
    private val mapper: Mapper,
    private val pusherService: PusherService
) {
    private fun pushUser(isTyping: Boolean) {
        val customer = chatRepository.getCurrentCustomerOrEmpty()
        pusherService.updatePresence(mapper.mapToApi(customer), isTyping)
    }

    fun syncUser(isTyping: Boolean) {
        val isConnected = pusherService.isConnected()
        if (isConnected) {
            pushUser(isTyping)
        }
    }
}
