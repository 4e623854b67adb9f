/*
 * Models the contact form screen: the filled form with its options, message, attachments, validity
 * and draft, an initial or reset state, or an error.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.redux.ViewState

internal sealed class FormState : ViewState {
    data class Form(
        val formOptions: BeaconContactForm,
        val message: String,
        val attachments: Map<String, AttachmentEffect>,
        val formValid: Boolean,
        val draft: String
    ) : FormState() {

        fun countAttachments(): Int {
            // Counts only entries whose effect is AddedAttachment and ignores all other effect
            // types.
            return attachments.filter {
                it.value is AttachmentEffect.AddedAttachment
            }.count()
        }
    }

    object Initial : FormState()
    object Reset : FormState()
    class Error(error: Throwable) : ViewState.Failure(error)
}
