/*
 * Holds one custom field's definition and checks whether prefilled values, keyed by field id, give
 * it a usable value.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

internal data class BeaconCustomField(
    val id: Int,
    val required: Boolean,
    var hidden: Boolean = false,
    val type: BeaconCustomFieldType,
    val name: String,
    val options: List<BeaconCustomFieldOption>?
) {
    /**
     * Passes only when the map has an entry for this id that is neither null nor blank, so a map
     * of 7 to "  " fails for id 7.
     */
    fun isValidPrefilledValue(prefilledCustomFieldValues: Map<Int, String>): Boolean =
        prefilledCustomFieldValues.containsKey(id) && !prefilledCustomFieldValues[id].isNullOrBlank()
}

/**
 * The value of a custom field nothing was entered in.
 */
internal fun emptyCustomFieldValue() = BeaconCustomFieldValue(0, "")
