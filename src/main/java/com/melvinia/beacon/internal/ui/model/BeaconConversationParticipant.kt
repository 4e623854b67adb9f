/*
 * Immutable participant display data; only image may be null, unlike name and initials.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconConversationParticipant(
    val name: String,
    val initials: String,
    val image: String?
)
