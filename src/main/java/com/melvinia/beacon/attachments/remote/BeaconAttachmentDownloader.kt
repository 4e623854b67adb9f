/*
 * Downloads a conversation thread attachment through ApiClient and stores the body as a temporary
 * file via AttachmentManager. It returns that file, or null when saving yields none. IOExceptions
 * from either step propagate to the caller.
 */
package com.melvinia.beacon.attachments.remote

import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import java.io.File
import java.io.IOException

internal class BeaconAttachmentDownloader(
    private val apiClient: ApiClient,
    private val attachmentHelper: AttachmentManager
) {

    @Throws(IOException::class)
    suspend fun download(conversationId: String, attachment: BeaconAttachment): File? {
        // Fetches by conversation and attachment id, then saves under the attachment's filename.
        val attachmentBody = apiClient.downloadThreadAttachment(conversationId, attachment.id)
        return attachmentHelper.saveToTempFile(attachment.filename, attachmentBody)
    }
}
