/*
 * Groups messaging settings; invalidBeaconMessaging keeps every default and sets
 * expectedResponseTime to an empty string.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconMessaging(
    val expectedResponseTime: String,
    val authType: BeaconAuthType = BeaconAuthType.basic,
    val chatEnabled: Boolean = false,
    val chat: ChatConfig = ChatConfig(),
    val contactForm: BeaconContactForm = invalidBeaconContactForm()
)

internal fun invalidBeaconMessaging() = BeaconMessaging(expectedResponseTime = "")
