/*
 * Records which form inputs are missing and derives whether the form is complete.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.ui.model.BeaconCustomField

internal data class MissingFields(
    val nameMissing: Boolean,
    val subjectMissing: Boolean,
    val messageMissing: Boolean,
    val emailMissing: Boolean,
    val missingRequiredCustomFields: List<BeaconCustomField>
) {
    val noneMissing: Boolean
        get() {
            // True only when all four flags are false and no required custom field is listed.
            return !nameMissing &&
                !subjectMissing &&
                !messageMissing &&
                !emailMissing &&
                missingRequiredCustomFields.isEmpty()
        }
}
