/*
 * Holds a chat-start request where subject and timeline are required and custom fields default to
 * an empty list and subscribe to null.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.model.ApiTimelineEvent
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

internal data class StartChatBody(
    val subject: String,
    val timeline: List<ApiTimelineEvent>,
    val customFields: List<BeaconCustomField> = emptyList(),
    val subscribe: String? = null
)
