/*
 * Holds the contact form's entered values, with custom field values and attachment strings kept in
 * mutable collections.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

internal data class FormFieldValues(
    val name: String,
    val subject: String,
    val message: String,
    val email: String,
    val customFields: MutableMap<BeaconCustomField, BeaconCustomFieldValue>,
    var attachments: MutableList<String>
) {

    // Custom field values keyed by field id, leaving out empty ones
    fun nonEmptyFieldValues(): Map<Int, String> {
        // Example: a field with id 3 and value "x" gives 3 to "x", while a field whose value is ""
        // is dropped; if two fields share an id, the later one in iteration order wins.
        return customFields
            .filter { it.value.value.length > 0 }
            .mapKeys { it.key.id }
            .mapValues { it.value.value }
    }
}
