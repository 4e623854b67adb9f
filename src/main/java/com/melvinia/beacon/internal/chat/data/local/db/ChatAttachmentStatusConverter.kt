/*
 * Room stores ChatAttachmentStatus columns as the constant's name, and enumValueOf throws
 * IllegalArgumentException for an unknown name.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus

internal class ChatAttachmentStatusConverter {
    @TypeConverter
    fun toAttachmentStatus(value: String) = enumValueOf<ChatAttachmentStatus>(value)

    @TypeConverter
    fun fromAttachmentStatus(value: ChatAttachmentStatus) = value.name
}
