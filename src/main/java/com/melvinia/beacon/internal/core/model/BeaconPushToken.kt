/*
 * Pairs a push token with its platform, which defaults to android.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconPushToken(val token: String, val platform: String = "android")
