/*
 * An AttachmentError subtype that pairs a message with the DocumentFileCompat it concerns.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.attachments.DocumentFileCompat

internal class InvalidExtension(message: String, documentFileCompat: DocumentFileCompat) :
    AttachmentError(message, documentFileCompat)
