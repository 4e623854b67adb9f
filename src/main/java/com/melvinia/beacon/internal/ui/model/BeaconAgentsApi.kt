/*
 * Holds a list of agents under a single items field.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconAgentsApi(
    val items: List<BeaconAgent>
)
