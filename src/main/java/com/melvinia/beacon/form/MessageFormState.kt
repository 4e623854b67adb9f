/*
 * Models the states of a message form as a sealed hierarchy of ViewState, with a populated Form
 * plus loading, validation-error and attachment-added cases; the two failure cases extend
 * ViewState.Failure instead.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.redux.ViewState

internal sealed class MessageFormState : ViewState {

    object Loading : MessageFormState()
    /**
     * Extends ViewState.Failure rather than MessageFormState, so a `when` over MessageFormState never sees this
     * case.
     */
    class Error(error: Throwable) : ViewState.Failure(error)

    /**
     * formValid is private, so no code outside Form can read it; customFieldValues is mutable, and
     * copy() shares the same map instance between copies.
     */
    data class Form(
        val agents: List<BeaconAgent>,
        val customFields: List<BeaconCustomField>,
        val formOptions: BeaconContactForm,
        val attachments: Map<String, AttachmentEffect>,
        val missingFields: MissingFields,
        private val formValid: Boolean,
        val prefill: PreFilledForm,
        val customFieldValues: MutableMap<Int, String> = mutableMapOf()
    ) : MessageFormState() {
        /**
         * Counts only entries whose value is AddedAttachment, so two added attachments and one
         * other effect give 2.
         */
        fun countAttachments(): Int =
            attachments.filter { it.value is AttachmentEffect.AddedAttachment }.size
    }

    data class FormValidationError(val missingFields: MissingFields) : MessageFormState()
    class AttachmentAdded(val attachmentFileName: String) : MessageFormState()
    /**
     * Like Error, this is a ViewState.Failure and not a MessageFormState subtype.
     */
    class SendError(error: Throwable) : ViewState.Failure(error)

}
