/*
 * Describes who wrote a previous message; isSelf is true only when type is exactly "self".
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconPreviousMessageCreatedBy(
    val type: String,
    val name: String,
    val initials: String,
    val image: String?
) {
    val isSelf: Boolean
        get() = type == "self"
}
