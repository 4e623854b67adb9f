/*
 * Room stores ChatEventStatus columns as the constant's name, and enumValueOf throws
 * IllegalArgumentException if the stored name is unknown.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.chat.model.ChatEventStatus

internal class ChatEventStatusConverter {
    @TypeConverter
    fun toEventStatus(value: String) = enumValueOf<ChatEventStatus>(value)

    @TypeConverter
    fun fromEventStatus(value: ChatEventStatus) = value.name
}
