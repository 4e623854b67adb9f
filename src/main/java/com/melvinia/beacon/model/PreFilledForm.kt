package com.melvinia.beacon.model

/**
 * Values the contact form opens with: set by the host, or saved as the user's draft.
 * Custom field values are keyed by field id; attachments are content URIs.
 */
data class PreFilledForm(
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val email: String = "",
    val customFieldValues: Map<Int, String> = emptyMap(),
    val attachments: List<String> = emptyList()
)

/**
 * Every field is empty, so the contact form opens blank with no attachments.
 */
fun emptyPreFilledForm() = PreFilledForm()
