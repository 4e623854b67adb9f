package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Times are stored as ISO-8601 text, which sorts in time order for one offset.
 */
internal class OffsetDateTimeConverter {
    @TypeConverter
    fun toOffsetDateTime(value: String?) = value?.let { OffsetDateTime.parse(it, DateTimeFormatter.ISO_OFFSET_DATE_TIME) }

    @TypeConverter
    fun fromOffsetDateTime(value: OffsetDateTime?) = value?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}
