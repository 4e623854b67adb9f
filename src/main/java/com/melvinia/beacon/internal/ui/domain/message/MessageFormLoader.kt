/*
 * Builds the initial contact form state. loadFormData fetches agents and picks which prefilled
 * form applies. It then fetches custom fields and sets their visibility from that form's values.
 * Last, it turns the form's attachment URIs into added attachments and packs everything with the
 * datastore's form options and an empty set of missing fields.
 */
package com.melvinia.beacon.internal.ui.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.form.AttachmentEffect
import com.melvinia.beacon.form.AttachmentState
import com.melvinia.beacon.form.MessageFormState
import com.melvinia.beacon.form.noMissingFields
import com.melvinia.beacon.attachments.AttachmentFactory
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm

/**
 * Loads and constructs the contact form data.
 * Fetches agents and custom fields and reads the form options from the datastore.
 */
internal class MessageFormLoader(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
    private val resolveUrisToAttachmentUseCase: AttachmentFactory
) {

    suspend fun loadFormData(): MessageFormState.Form {
        val agents = repository.fetchAgents()
        val config = loadPreFilledForm()
        val customFields = loadCustomFields(config.customFieldValues)
        val contactFormOptions = datastore.contactFormOptions
        val attachments = buildAttachments(config)

        return MessageFormState.Form(
            agents,
            customFields,
            contactFormOptions,
            attachments,
            noMissingFields(),
            false,
            config
        )
    }

    /**
     * A saved draft takes precedence over the datastore's prefilled form; when both equal
     * emptyPreFilledForm() the empty form is returned.
     */
    private fun loadPreFilledForm(): PreFilledForm {
        return when {
            datastore.contactFormDraft != emptyPreFilledForm() -> datastore.contactFormDraft
            datastore.preFilledForm != emptyPreFilledForm() -> datastore.preFilledForm
            else -> emptyPreFilledForm()
        }
    }

    /**
     * When showPrefilledCustomFields is set, every fetched field is returned as is; otherwise
     * fields whose prefilled value passes isValidPrefilledValue are hidden.
     */
    private suspend fun loadCustomFields(customFieldValues: Map<Int, String>): List<BeaconCustomField> {
        val customFields = repository.fetchCustomFields()
        return when {
            datastore.showPrefilledCustomFields -> customFields
            else -> applyPrefilledValues(customFields, customFieldValues)
        }
    }

    private fun applyPrefilledValues(
        customFields: List<BeaconCustomField>,
        customFieldValues: Map<Int, String>
    ): List<BeaconCustomField> {
        // Mutates the fetched field objects in place and returns the same instances.
        return customFields.map { field ->
            if (field.isValidPrefilledValue(customFieldValues)) {
                field.hidden = true
            }
            field
        }
    }

    private fun buildAttachments(config: PreFilledForm): Map<String, AttachmentEffect> {
        val result = mutableMapOf<String, AttachmentEffect>()
        if (config.attachments.isNotEmpty()) {
            // forEachIndexed counts every created attachment, so with four attachments where the
            // second is 12 MB only the first and third are kept; the limit is 10 × 1024 × 1024
            // bytes.
            resolveUrisToAttachmentUseCase.createAttachments(config.attachments)
                .forEachIndexed { index, attachment ->
                    // Only the first three attachments, each smaller than 10 MB
                    if (index < 3 && attachment.documentFileCompat.length() < 10485760L) {
                        // Keyed by file name, so a later attachment with the same name replaces an
                        // earlier one.
                        result[attachment.nameWithExtension] = AttachmentEffect.AddedAttachment(
                            AttachmentState.Added(attachment)
                        )
                    }
                }
        }
        return result
    }
}
