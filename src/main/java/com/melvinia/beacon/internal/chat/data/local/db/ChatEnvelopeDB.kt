/*
 * Room entity for the envelopes table. Each row records a customer and an optional agent, counters
 * for attachments, messages and unread messages, the channel names in pusherPresence and
 * pusherPrivate, and timestamps taken in UTC at construction unless they are passed in.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.chat.extensions.nowUTC
import org.threeten.bp.OffsetDateTime

@Entity(tableName = "envelopes")
internal data class ChatEnvelopeDB(
    @PrimaryKey val id: String,
    val customerId: Long,
    val agentId: Long?,
    val attachmentCount: Int = 0,
    val messagesCount: Int = 0,
    val unreadMessages: Int = 0,
    val createdAt: OffsetDateTime = nowUTC(),
    var updatedAt: OffsetDateTime? = nowUTC(),
    var endedAt: OffsetDateTime?,
    val pusherPresence: String,
    val pusherPrivate: String
) {
    /**
     * Both null and OffsetDateTime.MIN count as not ended, so either value can be written to
     * reopen an envelope.
     */
    fun hasEnded() = endedAt != null && endedAt != OffsetDateTime.MIN
}
