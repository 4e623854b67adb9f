/*
 * Pairs a typing user with isNote, which is false unless the constructor gets another value.
 */
package com.melvinia.beacon.internal.chat.model

data class RealTimeTypingEvent(
    val user: UserApi,
    val isNote: Boolean = false
)
