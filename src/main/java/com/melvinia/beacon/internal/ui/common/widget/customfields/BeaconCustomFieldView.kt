package com.melvinia.beacon.internal.ui.common.widget.customfields

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

/**
 * Contract shared by both custom field views. A form binds a field, sets values and errors, then
 * reads back each field with its current value.
 */
internal interface BeaconCustomFieldView {
    fun bind(field: BeaconCustomField)
    fun bindError(errorMessage: String)
    fun bindValue(customFieldValue: BeaconCustomFieldValue)
    fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue>
}
