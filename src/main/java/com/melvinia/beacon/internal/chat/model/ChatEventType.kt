/*
 * Enumerates chat event kinds; isTypingMessage marks typing events checked by ChatEventApi and
 * ChatItemUi.
 */
package com.melvinia.beacon.internal.chat.model

internal enum class ChatEventType {
    lineItem,
    message,
    note,
    isTypingMessage,
    attachment,
    unfurledMedia
}
