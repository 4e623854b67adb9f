/*
 * Records three separate validity flags for company, job title and avatar URL.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconSpecialAttributesCheckResult(
    val isCompanyValid: Boolean,
    val isJobTitleValid: Boolean,
    val isAvatarURLValid: Boolean
)
