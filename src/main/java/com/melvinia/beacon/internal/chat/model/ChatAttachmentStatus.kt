/*
 * Lists the transfer states a chat attachment can be in.
 */
package com.melvinia.beacon.internal.chat.model

enum class ChatAttachmentStatus {
    Uploading, Downloading, Finished, Failed
}
