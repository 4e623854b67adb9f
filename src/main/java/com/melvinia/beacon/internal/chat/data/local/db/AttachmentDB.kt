/*
 * Room entity for the attachments table, where each row belongs to one events row through eventId.
 * The index on eventId serves lookups by event, and the foreign key cascades changes from the
 * parent: deleting an event deletes its attachments, and changing an event's id rewrites their
 * eventId.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.net.Uri
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.CASCADE
import androidx.room.Index
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus

@Entity(
    tableName = "attachments",
    indices = [
        Index(value = ["eventId"])
    ],
    foreignKeys = [
        ForeignKey(
            entity = ChatEventDB::class,
            parentColumns = arrayOf("id"),
            childColumns = arrayOf("eventId"),
            onUpdate = CASCADE,
            onDelete = CASCADE
        )
    ]
)
internal data class AttachmentDB(
    @PrimaryKey val id: String,
    val eventId: String,
    var name: String?,
    var url: String?,
    var size: Long?,
    var mime: String?,
    var thumbnailUrl: String?,
    var localUri: Uri?,
    val status: ChatAttachmentStatus
)
