package com.melvinia.beacon.internal.ui.model

import beacon.internal.data.attachment.Attachment

/**
 * Carries the failing attachment, which may be null, alongside the error message.
 */
open class AttachmentError(message: String, val documentFileCompat: Attachment?) : Throwable(message)
