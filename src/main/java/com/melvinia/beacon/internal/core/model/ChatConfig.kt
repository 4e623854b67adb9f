/*
 * Holds four chat feature switches, each false unless a caller passes true.
 */
package com.melvinia.beacon.internal.core.model

data class ChatConfig(
    val customFieldsEnabled: Boolean = false,
    val emailTranscriptEnabled: Boolean = false,
    val ratingsEnabled: Boolean = false,
    val requireEmail: Boolean = false
)
