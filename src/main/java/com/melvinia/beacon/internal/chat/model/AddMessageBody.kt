/*
 * Holds a message's id, its text and its attachments, which default to none.
 */
package com.melvinia.beacon.internal.chat.model

internal data class AddMessageBody(
    val id: String,
    val body: String,
    val attachments: List<ChatAttachment> = emptyList()
)
