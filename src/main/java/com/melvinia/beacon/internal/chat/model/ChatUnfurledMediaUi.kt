/*
 * Wraps an unfurled media entry as a chat list item, passing its id, status and author to
 * ChatItemUi under ChatEventType.unfurledMedia with two fixed flags.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ChatUnfurledMediaUi(
    val unfurledMediaId: String,
    val unfurledMediaStatus: ChatEventStatus,
    val unfurledMediaAuthorUi: AuthorUi,
    val url: String,
    val unfurlMediaType: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String,
    val mime: String,
    val html: String
) : ChatItemUi(
    unfurledMediaId,
    ChatEventType.unfurledMedia,
    unfurledMediaStatus,
    unfurledMediaAuthorUi,
    false,
    true
)
