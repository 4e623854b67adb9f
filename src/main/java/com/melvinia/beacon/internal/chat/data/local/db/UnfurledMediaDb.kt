package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.CASCADE
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A link preview of an event; it goes with its event, as attachments do.
 */
@Entity(
    tableName = "unfurled_media",
    indices = [Index(value = ["eventId"])],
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
/**
 * eventId must name a stored event. Deleting an event deletes its media, and a changed event id is
 * carried into eventId. hashKey for event "e1" with a null url gives "e1:null".
 */
internal data class UnfurledMediaDb(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventId: String,
    val url: String?,
    val type: String?,
    val title: String?,
    val description: String?,
    val thumbnailUrl: String?,
    val mime: String?,
    val html: String?
) {
    /** Stands for the media in the chat's list, where it has no id of its own. */
    fun hashKey(): String = "$eventId:$url"
}
