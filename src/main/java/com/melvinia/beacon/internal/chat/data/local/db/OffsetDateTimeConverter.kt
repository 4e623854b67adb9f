package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Times are stored as fixed-width ISO-8601 text (all nine fraction digits), which sorts in time
 * order for one offset.
 */
internal class OffsetDateTimeConverter {
    /**
     * A fraction of 0.5 s is written as .500000000, and XXX writes a zero offset as Z.
     */
    private val stored = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSSXXX")

    /**
     * Parsing also accepts text with fewer or no fraction digits.
     */
    @TypeConverter
    fun toOffsetDateTime(value: String?) = value?.let { OffsetDateTime.parse(it, DateTimeFormatter.ISO_OFFSET_DATE_TIME) }

    @TypeConverter
    fun fromOffsetDateTime(value: OffsetDateTime?) = value?.format(stored)
}
