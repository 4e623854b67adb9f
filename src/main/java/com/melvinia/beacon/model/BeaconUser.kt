package com.melvinia.beacon.model

/**
 * The identified user as the datastore holds it; empty strings stand for values never given.
 */
data class BeaconUser(
    val name: String,
    val email: String,
    val company: String,
    val jobTitle: String,
    val avatar: String,
    val signature: String,
    val attributes: Map<String, String>
)
