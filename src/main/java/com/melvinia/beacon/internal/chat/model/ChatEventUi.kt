/*
 * Display model for a chat event. It adds body, creation time and a previous-line-item flag, and
 * passes its other fields to ChatItemUi.
 */
package com.melvinia.beacon.internal.chat.model

/**
 * areContentsTheSame is inherited unchanged, so body, createdAt and isPreviousMessageLineItem play
 * no part in content comparison.
 */
internal data class ChatEventUi(
    val eventId: String,
    val eventType: ChatEventType,
    val eventStatus: ChatEventStatus,
    val body: String,
    val createdAt: String,
    val eventIsPreviousMessageFromSameAuthor: Boolean = false,
    val eventIsNextMessageFromSameAuthor: Boolean = false,
    val isPreviousMessageLineItem: Boolean = false,
    val eventAuthor: AuthorUi,
    val eventIsUpdatingATypingMessage: Boolean = false,
) : ChatItemUi(
    eventId,
    eventType,
    eventStatus,
    eventAuthor,
    eventIsUpdatingATypingMessage,
    eventIsPreviousMessageFromSameAuthor,
    eventIsNextMessageFromSameAuthor)
