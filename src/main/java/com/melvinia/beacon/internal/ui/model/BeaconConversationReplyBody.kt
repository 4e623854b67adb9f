/*
 * Immutable reply payload holding the reply text and a list of attachment ids.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconConversationReplyBody(
    val text: String,
    val attachmentIds: List<String>
)
