/*
 * Names three outcomes for a customer record: created, updated or not created.
 */
package com.melvinia.beacon.internal.ui.model

internal enum class BeaconCustomerStatus {
    CREATED, UPDATED, NOT_CREATED
}
