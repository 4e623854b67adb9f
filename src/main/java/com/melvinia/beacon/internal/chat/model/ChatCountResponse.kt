/*
 * Maps string keys to Long counts in one results field.
 */
package com.melvinia.beacon.internal.chat.model

data class ChatCountResponse(
    val results: Map<String, Long>
)
