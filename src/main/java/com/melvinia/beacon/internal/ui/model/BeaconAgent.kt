/*
 * One agent; only initials is non-null, so id, name and image may be missing.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconAgent(
    val id: Int?,
    val name: String?,
    val initials: String,
    val image: String?
)
