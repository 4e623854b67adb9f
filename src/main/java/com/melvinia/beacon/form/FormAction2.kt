package com.melvinia.beacon.form

import android.net.Uri
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.redux.ViewIntent

internal sealed class FormAction2 : ViewIntent {
    data class ValidateName(val name: String) : FormAction2()
    data class ValidateSubject(val subject: String) : FormAction2()
    data class ValidateMessage(val message: String) : FormAction2()
    data class ValidateEmail(val email: String) : FormAction2()
    /**
     * Carries the field definition with its value so validation can use both.
     */
    data class ValidateCustomField(
        val field: BeaconCustomField,
        val value: BeaconCustomFieldValue
    ) : FormAction2()

    /**
     * Sending and saving both carry the full set of entered values.
     */
    data class SendMessage(val formFieldValues: FormFieldValues) : FormAction2()
    data class SaveForm(val formFieldValues: FormFieldValues) : FormAction2()

    /**
     * These carry no data, so each is a single shared instance.
     */
    object Cancel : FormAction2()
    object Reset : FormAction2()
    object Submit : FormAction2()
    object Retry : FormAction2()

    data class AttachmentSelected(val fileUri: Uri) : FormAction2()
}
