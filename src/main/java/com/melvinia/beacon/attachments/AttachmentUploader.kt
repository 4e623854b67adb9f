/*
 * Uploads attachments one by one in list order and returns the API results. The first failure
 * stops the rest and is rethrown as AttachmentException naming that attachment.
 */
package com.melvinia.beacon.attachments

import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.internal.ui.api.ApiClient

internal class AttachmentUploader(
    private val apiClient: ApiClient
) {

    @Throws(AttachmentException::class)
    suspend fun uploadAttachments(attachments: List<Attachment>) = attachments.map {
        try {
            apiClient.uploadAttachment(it)
        } catch (error: Throwable) {
            throw AttachmentException(it)
        }
    }
}
