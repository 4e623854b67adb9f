/*
 * Pairs an integer status with that channel's RealtimeChannelDataApi payload.
 */
package com.melvinia.beacon.internal.chat.model

data class RealtimeChannelApi(
    val status: Int,
    val data: RealtimeChannelDataApi
)
