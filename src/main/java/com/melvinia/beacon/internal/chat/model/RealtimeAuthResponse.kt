/*
 * Holds RealtimeChannelApi entries in a map keyed by string, one entry per key.
 */
package com.melvinia.beacon.internal.chat.model

data class RealtimeAuthResponse(
    val channels: Map<String, RealtimeChannelApi>
)
