/*
 * Wraps a single customer status value in one object.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconCustomerStatusApi(
    val status: BeaconCustomerStatus
)
