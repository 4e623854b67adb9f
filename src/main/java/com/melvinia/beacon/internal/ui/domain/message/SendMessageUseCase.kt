/*
 * Validates a send-message action, stores contact details, uploads attachments and then delegates
 * to CreateConversationUseCase. Validation runs first; when anything is missing it returns
 * FormValidationError without touching the datastore or the network. Uploading happens before the
 * conversation request, and its returned strings replace the action's attachment list, which then
 * travels in the form values passed to createConversation. Drafts and the attachment cache are
 * cleared only when conversation creation reports Loading.
 */
package com.melvinia.beacon.internal.ui.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.MessageFormAction
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.form.MessageFormState
import com.melvinia.beacon.form.MissingFields
import com.melvinia.beacon.attachments.AttachmentException
import com.melvinia.beacon.attachments.AttachmentUploader
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.core.extensions.isValidForEmail
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue

internal class SendMessageUseCase(
    private val datastore: BeaconDatastore,
    private val createConversation: CreateConversationUseCase,
    private val attachmentUploader: AttachmentUploader,
    private val attachmentHelper: AttachmentManager
) {

    suspend fun sendMessage(action: MessageFormAction.SendMessage, attachments: List<Attachment>): ViewState {
        val (isValid, missingFields) = validateForm(datastore.contactFormOptions, action.formFieldValues)
        return if (!isValid) {
            MessageFormState.FormValidationError(missingFields = missingFields)
        } else {
            try {
                // Runs only after validation passed; the stored name is preferred over the form's
                // name, matching the name CreateConversationUseCase sends.
                updateContactInfo(
                    action.formFieldValues.email,
                    if (datastore.name.isNotEmpty()) {
                        datastore.name
                    } else {
                        action.formFieldValues.name
                    },
                    !missingFields.emailMissing,
                    !missingFields.nameMissing
                )
                // An upload failure skips the conversation request; an AttachmentException is
                // reported as AttachmentAdded with the failing file's name, anything else as
                // Error.
                action.formFieldValues.attachments = uploadAttachments(attachments).toMutableList()
                val state = createConversation.createConversation(action)
                if (MessageFormState.Loading == state) {
                    clearDrafts()
                }
                state
            } catch (throwable: Throwable) {
                if (throwable is AttachmentException) {
                    MessageFormState.AttachmentAdded(throwable.attachment.nameWithExtension)
                } else {
                    MessageFormState.Error(throwable)
                }
            }
        }
    }

    private fun validateForm(
        contactFormOptions: BeaconContactForm,
        formFieldValues: FormFieldValues
    ): FormValidationResult {
        val customFields = validateCustomFields(formFieldValues.customFields)
        // Name is required only when the datastore holds no name and the form shows the field;
        // email is checked only for visitors.
        val missingFields = MissingFields(
            nameMissing = datastore.name.isEmpty() && contactFormOptions.showName && formFieldValues.name.isBlank(),
            subjectMissing = contactFormOptions.showSubject && formFieldValues.subject.isBlank(),
            messageMissing = formFieldValues.message.isBlank(),
            emailMissing = datastore.isVisitor && !formFieldValues.email.isValidForEmail(),
            missingRequiredCustomFields = customFields
        )

        return FormValidationResult(missingFields.noneMissing, missingFields)
    }

    // Required custom fields that were left empty
    private fun validateCustomFields(selectedFields: Map<BeaconCustomField, BeaconCustomFieldValue>): List<BeaconCustomField> {
        // A required field whose value is " " is flagged as missing; an optional empty field is
        // not.
        return selectedFields
            .filter { (_, value) -> value == emptyCustomFieldValue() || value.value.isBlank() }
            .filter { (key) -> key.required }
            .keys
            .toList()
    }

    private fun clearDrafts() {
        datastore.clearContactFormDraft()
        attachmentHelper.clearCache()
    }

    private suspend fun uploadAttachments(attachments: List<Attachment>): List<String> {
        return attachmentUploader.uploadAttachments(attachments)
    }

    private fun updateContactInfo(
        providedEmail: String,
        providedName: String,
        isMissingEmail: Boolean,
        isMissingName: Boolean
    ) {
        // Email is written only for visitors, while name is written for visitors and others alike.
        // Each write happens only when its flag argument is true, and sendMessage passes true when
        // validation did not flag that field.
        if (datastore.isVisitor) {
            if (isMissingEmail) {
                datastore.email = providedEmail
            }
            if (isMissingName) {
                datastore.name = providedName
            }
        } else {
            if (isMissingName) {
                datastore.name = providedName
            }
        }
    }

    /**
     * Holds noneMissing together with the per-field flags so sendMessage can destructure both.
     */
    private data class FormValidationResult(
        val isValid: Boolean,
        val missingFields: MissingFields
    )
}
