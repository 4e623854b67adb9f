/*
 * Room entity for the events table. With only an id given, a row defaults to a message with status
 * toUpload and no author, and both timestamps are set to the current UTC time. Attachments and
 * unfurled media refer to rows here through their eventId.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.chat.extensions.nowUTC
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import org.threeten.bp.OffsetDateTime

@Entity(tableName = "events")
internal data class ChatEventDB(
    @PrimaryKey val id: String,
    var body: String? = null,
    val createdAt: OffsetDateTime = nowUTC(),
    val updatedAt: OffsetDateTime = nowUTC(),
    val status: ChatEventStatus = ChatEventStatus.toUpload,
    val type: ChatEventType = ChatEventType.message,
    var authorId: Long? = null,
    val isUpdatingATypingEvent: Boolean = false
)
