/*
 * An open Throwable that pairs an error message with the attachment file it concerns, which may be
 * null.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.attachments.DocumentFileCompat

open class AttachmentError(message: String, val documentFileCompat: DocumentFileCompat?) : Throwable(message)
