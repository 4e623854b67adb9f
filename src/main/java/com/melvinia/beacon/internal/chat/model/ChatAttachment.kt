/*
 * Describes a chat file with its remote metadata and some local-only fields.
 */
package com.melvinia.beacon.internal.chat.model

import android.net.Uri

/**
 * The localUri and attachmentStatus fields are transient, and the status defaults to Finished.
 */
internal data class ChatAttachment constructor(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnail_url: ThumbnailUrl?,

    // Local Fields
    @Transient val localUri: Uri?,
    @Transient val attachmentStatus: ChatAttachmentStatus = ChatAttachmentStatus.Finished
)
