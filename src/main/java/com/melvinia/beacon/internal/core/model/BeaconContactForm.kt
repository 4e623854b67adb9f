/*
 * Lists which fields and options the contact form shows; invalidBeaconContactForm turns every one
 * of them off.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconContactForm(
    val showName: Boolean,
    val showSubject: Boolean,
    val allowAttachments: Boolean,
    val customFieldsEnabled: Boolean,
    val showGetInTouch: Boolean
)

internal fun invalidBeaconContactForm() = BeaconContactForm(
    showName = false,
    showSubject = false,
    allowAttachments = false,
    customFieldsEnabled = false,
    showGetInTouch = false
)
