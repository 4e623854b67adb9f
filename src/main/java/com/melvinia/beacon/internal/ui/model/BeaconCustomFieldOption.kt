/*
 * Pairs a selectable option's numeric id with its label text.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconCustomFieldOption(
    val id: Int,
    val label: String
)
