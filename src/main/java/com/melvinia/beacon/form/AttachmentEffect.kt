/*
 * Attachment view states: an idle object, add and delete results that wrap an AttachmentState, and
 * the stages of a thread attachment download, from request and progress to an error or a finished
 * File.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.redux.ViewState
import java.io.File

internal sealed class AttachmentEffect : ViewState {

    object Idle : AttachmentEffect()
    data class AddedAttachment(val attachmentState: AttachmentState) :AttachmentEffect()
    data class DeletedAttachment(val attachmentState: AttachmentState): AttachmentEffect()
    data class DownloadingThreadAttachment(val attachment: BeaconAttachment): AttachmentEffect()
    /**
     * Unlike DownloadingThreadAttachment, this case also carries the conversation id with the
     * attachment.
     */
    data class DownloadThreadAttachment(val conversationId: String, val attachment: BeaconAttachment) : AttachmentEffect()
    data class DownloadingError(val throwable: Throwable) : AttachmentEffect()
    data class DownloadedThreadAttachment(
        val attachment: BeaconAttachment,
        val downloadedFile: File
    ) : AttachmentEffect()
}
