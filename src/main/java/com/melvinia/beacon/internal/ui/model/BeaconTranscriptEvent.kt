/*
 * One transcript entry, holding its body text, attachments, creation time and author.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconTranscriptEvent(
    val body: String,
    val attachments: List<BeaconAttachment>,
    val createdAt: String,
    val author: BeaconTranscriptAuthor
)
