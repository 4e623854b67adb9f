/*
 * Nests RealTimeEventUserWrapper under data, so the user is reached as data.user.
 */
package com.melvinia.beacon.internal.chat.model

data class RealTimeEventWithUserApiWrapper(
    val data: RealTimeEventUserWrapper
)
