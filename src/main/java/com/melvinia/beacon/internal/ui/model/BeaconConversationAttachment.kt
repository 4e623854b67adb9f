/*
 * An attachment entry within a conversation; only mimeTypeAt may be null.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconConversationAttachment(
    val id: Int,
    val mimeTypeAt: String?,
    val filename: String
)
