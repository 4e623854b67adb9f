/*
 * Carries a customer's name, an optional company, job title and avatar, and string attributes.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconCustomerBody(
    val name: String,
    val company: String? = null,
    val jobTitle: String? = null,
    val avatar: String? = null,
    val attributes: Map<String, String>
)
