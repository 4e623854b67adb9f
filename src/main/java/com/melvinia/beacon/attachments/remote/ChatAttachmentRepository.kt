/*
 * Opens and downloads chat media while keeping each attachment's status in ChatAttachmentDao in
 * step with its chat event. Every status write is followed by updateEventAttachments for the
 * owning event. downloadAttachment moves an attachment from Downloading to either Finished, with
 * the saved file's URI, or Failed. openMedia wraps it and turns the result into a ChatEvent.
 */
package com.melvinia.beacon.attachments.remote

import android.net.Uri
import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.state.ChatEvent
import com.melvinia.beacon.internal.chat.data.local.db.ChatAttachmentDao
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

internal class ChatAttachmentRepository(
    private val apiClient: ApiClient,
    private val attachmentDao: ChatAttachmentDao,
    private val chatEventRepository: ChatEventRepository,
    private val attachmentHelper: AttachmentManager
) {

    /**
     * Writes the URI and Finished status in one DAO call before refreshing the event.
     */
    private fun markFinished(attachmentId: String, uri: Uri, eventId: String) {
        attachmentDao.updateLocalUri(attachmentId, uri, ChatAttachmentStatus.Finished)
        chatEventRepository.updateEventAttachments(eventId)
    }

    private fun updateStatus(attachmentId: String, status: ChatAttachmentStatus, eventId: String) {
        attachmentDao.updateStatus(attachmentId, status)
        chatEventRepository.updateEventAttachments(eventId)
    }

    // Prefer the local URI if available, otherwise kick off a download
    suspend fun openMedia(media: ChatMediaUi): ChatEvent {
        // Media with a local URI opens without any network call. Otherwise any exception from the
        // download becomes AttachmentDownloadFailed instead of propagating.
        return media.localUri?.let {
            ChatEvent.OpenLocalFile(it)
        } ?: kotlin.runCatching { downloadAttachment(media.attachmentId, media.name, media.url, media.eventId) }
            .mapCatching { ChatEvent.OpenLocalFile(it) }
            .getOrDefault(ChatEvent.AttachmentDownloadFailed)
    }

    @Throws(IOException::class)
    suspend fun downloadAttachment(attachmentId: String, name: String, url: String, eventId: String): Uri {
        // Downloading is recorded before the network call starts.
        updateStatus(attachmentId, ChatAttachmentStatus.Downloading, eventId)

        // A failed download or a null file: status goes to Failed before throwing.
        val file = runCatching { downloadToFile(url, name) }.getOrNull() ?: run {
            updateStatus(attachmentId, ChatAttachmentStatus.Failed, eventId)
            // FileNotFoundException is an IOException, which matches the declared @Throws.
            throw FileNotFoundException()
        }

        val fileUri = Uri.fromFile(file)
        markFinished(attachmentId, fileUri, eventId)

        return fileUri
    }

    @Throws(IOException::class)
    private suspend fun downloadToFile(url: String, name: String): File? {
        // Exceptions from the download propagate; downloadAttachment marks the attachment Failed.
        val attachmentBody = apiClient.downloadAttachment(url)
        return attachmentHelper.saveToTempFile(name, attachmentBody)
    }
}
