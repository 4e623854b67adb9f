/*
 * Room stores ChatEventType columns as the constant's name, and enumValueOf throws
 * IllegalArgumentException for an unknown name.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.chat.model.ChatEventType

internal class ChatEventTypeConverter {
    @TypeConverter
    fun toEventType(value: String) = enumValueOf<ChatEventType>(value)

    @TypeConverter
    fun fromEventType(value: ChatEventType) = value.name
}
