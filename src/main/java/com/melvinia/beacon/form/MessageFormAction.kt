/*
 * Lists the intents the message form sends to its reducer: checks on single fields, sending or
 * saving the whole form, attachment selection, and the cancel, reset and retry controls.
 */
package com.melvinia.beacon.form

import android.net.Uri
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.redux.ViewIntent

internal sealed class MessageFormAction : ViewIntent {
    data class ValidateName(val name: String) : MessageFormAction()
    data class ValidateSubject(val subject: String) : MessageFormAction()
    data class ValidateMessage(val message: String) : MessageFormAction()
    data class ValidateEmail(val email: String) : MessageFormAction()
    /**
     * Carries the field's definition alongside the entered value.
     */
    data class ValidateCustomField(
        val field: BeaconCustomField,
        val value: BeaconCustomFieldValue
    ) : MessageFormAction()

    /**
     * Sending and saving take all the form's values at once, not one field.
     */
    data class SendMessage(val formFieldValues: FormFieldValues) : MessageFormAction()
    data class SaveForm(val formFieldValues: FormFieldValues) : MessageFormAction()

    /**
     * The intents without arguments are singletons, so they compare by identity.
     */
    object Cancel : MessageFormAction()
    object Reset : MessageFormAction()
    object SelectAttachment : MessageFormAction()
    object Retry : MessageFormAction()

    data class AttachmentSelected(val fileUri: Uri) : MessageFormAction()
}
