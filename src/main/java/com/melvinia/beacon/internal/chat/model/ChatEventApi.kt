/*
 * Models one chat event as exchanged with the API. Moshi maps body to the rawBody JSON field, and
 * createdAt defaults to the current UTC time formatted for the API.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.extensions.nowUTCFormattedToApi
import com.squareup.moshi.Json

internal data class ChatEventApi(
    val id: String,
    val type: ChatEventType,
    @field:Json(name = "rawBody")
    val body: String,
    val createdAt: String = nowUTCFormattedToApi(),
    val author: UserApi?,
    val attachments: List<ChatAttachment>? = emptyList(),
    val unfurledMedia: List<UnfurledMedia>? = emptyList()
) {
    fun isAgentEvent(): Boolean {
        // An event with no author never counts as an agent event; the null check also lets
        // author.type be read without a safe call.
        return author != null && author.type == AuthorType.agent
    }

    fun isTypingEvent(): Boolean {
        return type == ChatEventType.isTypingMessage
    }
}
