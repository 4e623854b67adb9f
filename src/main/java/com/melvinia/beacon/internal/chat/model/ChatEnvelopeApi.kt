/*
 * Describes a chat with its participants, timestamps and pusher strings.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ChatEnvelopeApi(
    val id: String,
    val createdAt: String,
    val updatedAt: String?,
    val endedAt: String?,
    val agent: UserApi?,
    val customer: UserApi,
    val pusher: List<String>
) {
    /**
     * A chat counts as ended only when endedAt is neither null nor empty.
     */
    fun isEnded() = endedAt.isNullOrEmpty().not()
}
