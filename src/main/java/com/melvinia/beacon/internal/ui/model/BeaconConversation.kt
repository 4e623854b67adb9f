/*
 * A conversation summary: it always has a first-thread preview, its last-thread preview may be
 * null, and it also carries its agent and thread lists.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconConversation(
    val id: String,
    val threadCount: Int,
    val subject: String?,
    val firstThread: BeaconConversationThreadPreview,
    val lastThread: BeaconConversationThreadPreview?,
    val agents: List<BeaconConversationParticipant>,
    val threads: List<BeaconConversationThread>
)
