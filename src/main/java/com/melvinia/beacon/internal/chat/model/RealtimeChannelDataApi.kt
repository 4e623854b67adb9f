/*
 * Moshi maps the JSON keys channel_data and auth onto these fields, and channelData may be null.
 */
package com.melvinia.beacon.internal.chat.model

import com.squareup.moshi.Json

data class RealtimeChannelDataApi(
    @field:Json(name = "channel_data") val channelData: String?,
    @field:Json(name = "auth") val auth: String
)
