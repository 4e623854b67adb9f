/*
 * Wraps the data object of a real-time event in one field.
 */
package com.melvinia.beacon.internal.chat.model

internal data class RealTimeEventApiWrapper(
    val data: RealTimeEventDataApi
)
