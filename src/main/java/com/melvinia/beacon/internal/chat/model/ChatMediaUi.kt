/*
 * Holds one chat attachment as a list item: its media fields, local Uri and attachment status,
 * passed to ChatItemUi as an attachment event keyed by attachmentId, with mime-based GIF and image
 * checks.
 */
package com.melvinia.beacon.internal.chat.model

import android.net.Uri
import com.melvinia.beacon.internal.ui.extensions.isGif
import com.melvinia.beacon.internal.ui.extensions.isImage

/**
 * The base item takes attachmentId, not eventId, as its id, and a fixed false as its fifth
 * argument.
 */
internal data class ChatMediaUi(
    val attachmentId: String,
    val eventId: String,
    val mediaStatus: ChatEventStatus,
    val attachmentAuthorUi: AuthorUi,

    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnail_url: String?,
    val attachmentIsPreviousMessageFromSameAuthor: Boolean = false,
    val attachmentIsNextMessageFromSameAuthor: Boolean = false,

    val localUri: Uri?,
    val attachmentStatus: ChatAttachmentStatus = ChatAttachmentStatus.Finished,
    val isFromUnfurling: Boolean,
) : ChatItemUi(
    attachmentId,
    ChatEventType.attachment,
    mediaStatus,
    attachmentAuthorUi,
    false,
    attachmentIsPreviousMessageFromSameAuthor,
    attachmentIsNextMessageFromSameAuthor,
) {

    fun isGif(): Boolean = mime.isGif()

    fun isImage(): Boolean = mime.isImage()

    /**
     * Adds attachmentStatus to the base comparison, so a status change alone counts as changed
     * content; any other that is not a ChatMediaUi gives false.
     */
    override fun areContentsTheSame(other: ChatItemUi): Boolean {
        return super.areContentsTheSame(other) &&
            other is ChatMediaUi &&
            attachmentStatus == other.attachmentStatus
    }
}
