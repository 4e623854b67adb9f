/*
 * Turns a picked document into an outgoing chat message. A ChatAttachment is built from the file's
 * name, length and type plus its local Uri. It becomes the only attachment of an empty-bodied
 * message event authored by the current customer, which is then saved and sent with toUpload
 * status. Each call draws two ids from chatIdGenerator, one for the attachment and one for the
 * event. Errors from saving or sending go to chatErrorHandler instead of the caller.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import android.net.Uri
import com.melvinia.beacon.attachments.DocumentFileCompat
import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.chat.repository.ChatIdGenerator
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.ThumbnailUrl

internal class SendAttachmentUseCase(
        private val chatIdGenerator: ChatIdGenerator,
        private val chatEventRepository: ChatEventRepository,
        private val chatRepository: ChatRepository,
        private val mapper: Mapper,
        private val chatErrorHandler: ChatErrorHandler
) {

    suspend fun uploadAttachment(
            uri: Uri,
            attachment: DocumentFileCompat
    ) {
        val beaconAttachment = createAttachment(uri, attachment)
        val event = createAttachmentEvent(beaconAttachment)

        uploadEvent(event)
    }

    /**
     * url starts empty and thumbnail_url is a default ThumbnailUrl, so at this point the file is
     * identified only by localUri.
     */
    private fun createAttachment(uri: Uri, attachment: DocumentFileCompat) =
            ChatAttachment(
                    id = chatIdGenerator.generateId(),
                    name = attachment.name,
                    size = attachment.length(),
                    mime = attachment.type,
                    thumbnail_url = ThumbnailUrl(),
                    url = "",
                    localUri = uri
            )

    private fun createAttachmentEvent(attachment: ChatAttachment)
            : ChatEventApi {
        // The sender is mapped from the current chat's customer, or from the empty user the
        // repository returns when there is none.
        val user = mapper.mapToApi(chatRepository.getCurrentCustomerOrEmpty())

        // The body is empty; the attachment list carries the content.
        return ChatEventApi(
                id = chatIdGenerator.generateId(),
                type = ChatEventType.message,
                body = "",
                author = user,
                attachments = listOf(attachment)
        )
    }

    /**
     * The status here is always toUpload, with no check of whether a chat id exists, unlike
     * SendChatMessageUseCase.
     */
    private suspend fun uploadEvent(event: ChatEventApi) {
        try {
            chatEventRepository.saveAndSendEvent(event, ChatEventStatus.toUpload)
        } catch (e: Throwable) {
            chatErrorHandler.handleChatError(e)
        }
    }
}
