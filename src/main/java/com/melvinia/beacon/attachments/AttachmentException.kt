/*
 * Throwable that carries the Attachment whose upload failed; AttachmentUploader throws it.
 */
package com.melvinia.beacon.attachments

import com.melvinia.beacon.form.Attachment

class AttachmentException(val attachment: Attachment) : Throwable()
