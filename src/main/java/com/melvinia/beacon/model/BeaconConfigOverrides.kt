package com.melvinia.beacon.model

import com.melvinia.beacon.internal.core.model.BeaconContactForm

/**
 * Local overrides of the beacon config; a null value keeps what the API sent.
 */
data class BeaconConfigOverrides(
    val docsEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val color: String? = null,
    val contactForm: BeaconContactForm? = null
)

/**
 * Every field is null, so the API config is used unchanged.
 */
fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()
