package com.melvinia.beacon.form

/**
 * What happened to one form attachment: it was added with its file, or deleted by file name only.
 */
sealed class AttachmentState {

    data class Added(
        val attachment: Attachment
    ) : AttachmentState()

    data class Deleted(
        val fileName: String
    ) : AttachmentState()

}
