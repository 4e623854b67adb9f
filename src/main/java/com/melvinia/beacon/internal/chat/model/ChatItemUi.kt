/*
 * Base display model for chat list items. It holds the id, type, status, author and
 * neighbour-author flags that subclasses such as ChatEventUi fill in.
 */
package com.melvinia.beacon.internal.chat.model

internal open class ChatItemUi(
    val id: String,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val author: AuthorUi,
    val isUpdatingATypingMessage: Boolean = false,
    val isPreviousMessageFromSameAuthor: Boolean = false,
    val isNextMessageFromSameAuthor: Boolean = false,
) {
    /**
     * Items match when id, status, author id and next-author flag are equal; type, typing-update
     * and previous-author flags are ignored.
     */
    open fun areContentsTheSame(other: ChatItemUi): Boolean {
        return id == other.id &&
            status == other.status &&
            author.id == other.author.id &&
            other.isNextMessageFromSameAuthor == isNextMessageFromSameAuthor
    }

    fun isAgentTypingEvent(): Boolean {
        return type == ChatEventType.isTypingMessage
    }
}
