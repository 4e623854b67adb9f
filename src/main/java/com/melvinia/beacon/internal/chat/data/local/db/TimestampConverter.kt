/*
 * Room stores Date values as epoch milliseconds; null stays null both ways.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import java.util.Date

internal class TimestampConverter {
    @TypeConverter
    fun toDate(value: Long?) = value?.let { Date(it) }

    @TypeConverter
    fun fromDate(value: Date?) = value?.time
}
