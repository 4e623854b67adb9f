/*
 * Models an attachment as added or as deleted by file name. It also provides helpers that pull the
 * added attachments out of an effect map and build an empty starting form state.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm
import com.melvinia.beacon.model.emptyPreFilledForm

sealed class AttachmentState {

    data class Added(
        val attachment: Attachment
    ) : AttachmentState()

    data class Deleted(
        val fileName: String
    ) : AttachmentState()

}

internal fun Map<String, AttachmentEffect>.getAddedAttachments(): List<Attachment> {
    // Keys are dropped and map iteration order is kept; each AddedAttachment value must hold
    // AttachmentState.Added, or the cast throws.
    return filter { current ->
        current.value is AttachmentEffect.AddedAttachment
    }.map { filtered ->
        ((filtered.value as AttachmentEffect.AddedAttachment).attachmentState as AttachmentState.Added).attachment
    }
}

internal fun noMissingFields() = MissingFields(false, false, false, false, emptyList())

internal fun defaultState() = MessageFormState.Form(
    emptyList(),
    emptyList(),
    invalidBeaconContactForm(),
    emptyMap(),
    noMissingFields(),
    false,
    emptyPreFilledForm()
)
