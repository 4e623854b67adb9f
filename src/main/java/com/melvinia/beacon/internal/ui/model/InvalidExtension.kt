package com.melvinia.beacon.internal.ui.model

import beacon.core.data.attachment.Attachment

/**
 * Keeps the attachment whose extension was rejected.
 */
internal class InvalidExtension(message: String, documentFileCompat: Attachment) :
    AttachmentError(message, documentFileCompat)
