/*
 * Wraps the list of custom field definitions as one items property.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconCustomFieldApi(
    val items: List<BeaconCustomField>
)
