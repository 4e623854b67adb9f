/*
 * Wraps a single device identifier string as a push device value.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconPushDevice(val deviceId: String)
