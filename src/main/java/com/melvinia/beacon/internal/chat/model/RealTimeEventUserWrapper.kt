/*
 * Wraps a single UserApi in a user property, with no other fields.
 */
package com.melvinia.beacon.internal.chat.model

data class RealTimeEventUserWrapper(
    val user: UserApi
)
