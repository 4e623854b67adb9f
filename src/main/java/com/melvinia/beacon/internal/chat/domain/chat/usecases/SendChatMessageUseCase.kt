/*
 * Sends a typed message. The requested status is first resolved against whether a chat id is
 * stored. An event with a fresh id, the trimmed text and the current customer as author is then
 * saved and sent by the repository with that status. Failures go to chatErrorHandler rather than
 * the caller. Messages sent before the chat exists are saved as waitingChatCreation, and
 * UploadEventsPostChatCreationUseCase picks them up later.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.chat.repository.ChatIdGenerator
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper

internal class SendChatMessageUseCase(
        private val chatIdGenerator: ChatIdGenerator,
        private val chatDatastore: ChatStore,
        private val chatEventRepository: ChatEventRepository,
        private val chatRepository: ChatRepository,
        private val mapper: Mapper,
        private val chatErrorHandler: ChatErrorHandler
) {

    suspend fun sendMessage(
            text: String,
            status: ChatEventStatus = ChatEventStatus.toUpload
    ) {
        val resolvedStatus = resolveStatus(status)

        val event =
                ChatEventApi(
                        id = chatIdGenerator.generateId(),
                        type = ChatEventType.message,
                        body = text.trim(),
                        author = mapper.mapToApi(chatRepository.getCurrentCustomerOrEmpty())
                )

        try {
            chatEventRepository.saveAndSendEvent(event, resolvedStatus)
        } catch (e: Throwable) {
            chatErrorHandler.handleChatError(e)
        }
    }

    /**
     * Only toUpload is downgraded to waitingChatCreation when hasChat() is false, so the message
     * waits for the chat; localOnly and any other status pass through unchanged.
     */
    private fun resolveStatus(status: ChatEventStatus): ChatEventStatus {
        return if (status == ChatEventStatus.toUpload && !hasChat()) {
            ChatEventStatus.waitingChatCreation
        } else {
            status
        }
    }

    /**
     * Checks that a chat id is stored, that is, that the chat has been created.
     */
    private fun hasChat() = chatDatastore.getChatId().isNotEmpty()
}
