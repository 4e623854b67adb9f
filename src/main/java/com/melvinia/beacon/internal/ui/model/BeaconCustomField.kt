package com.melvinia.beacon.internal.ui.model

internal data class BeaconCustomField(
    val id: Int,
    val required: Boolean,
    var hidden: Boolean = false,
    val type: BeaconCustomFieldType,
    val name: String,
    val options: List<BeaconCustomFieldOption>?
) {
    /**
     * A prefilled value counts only when the map has this field's id and the value is not blank,
     * so blank entries are treated as missing.
     */
    fun isValidPrefilledValue(prefilledCustomFieldValues: Map<Int, String>): Boolean =
        prefilledCustomFieldValues.containsKey(id) && !prefilledCustomFieldValues[id].isNullOrBlank()
}
