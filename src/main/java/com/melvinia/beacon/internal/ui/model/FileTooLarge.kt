package com.melvinia.beacon.internal.ui.model

import beacon.core.data.attachment.Attachment

/**
 * Keeps the rejected attachment alongside the message.
 */
internal class FileTooLarge(message: String, documentFileCompat: Attachment) :
    AttachmentError(message, documentFileCompat)
