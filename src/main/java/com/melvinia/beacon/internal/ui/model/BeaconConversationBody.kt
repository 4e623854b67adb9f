/*
 * Immutable value bundling a conversation's name, subject, text, custom field values, attachment
 * ids, timeline activity and string session attributes.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

internal data class BeaconConversationBody(
    val name: String,
    val subject: String,
    val text: String,
    val fields: List<BeaconCustomFieldValue>,
    val attachmentIds: List<String>,
    val activity: List<ApiTimelineEvent>,
    val sessionAttributes: Map<String, String>
)
