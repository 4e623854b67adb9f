/*
 * Conversation models: a thread as the API sends it, its kind, a short preview, and the whole
 * conversation shaped for display, with draft and more-pages flags.
 */
package com.melvinia.beacon.internal.ui.model

/**
 * One thread of a conversation: a message, or a chat whose transcript it holds.
 */
internal data class BeaconConversationThread(
    val id: String,
    val createdAt: String,
    val body: String,
    val type: BeaconConversationType,
    val createdBy: BeaconPreviousMessageCreatedBy?,
    val attachments: List<BeaconAttachment>,
    val transcript: BeaconTranscript?
)

internal enum class BeaconConversationType {
    message,
    chat
}

/**
 * Only the preview text, the time and the author, without attachments or a transcript.
 */
internal data class BeaconConversationThreadPreview(
    val preview: String,
    val createdAt: String,
    val createdBy: BeaconPreviousMessageCreatedBy?
)

internal data class BeaconConversationUI(
    val subject: String,
    val threadInfo: BeaconThreadInfo,
    val threads: List<BeaconThreadUI>,
    val hasDraft: Boolean,
    val hasMore: Boolean
)
