/*
 * Converts OffsetDateTime values to and from ISO offset date-time strings for the API, taking the
 * current time in UTC.
 */
package com.melvinia.beacon.internal.chat.extensions

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

internal fun OffsetDateTime.formatToApi(): String =
  DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(this)

internal fun nowUTC() = OffsetDateTime.now(ZoneOffset.UTC)

internal fun nowUTCFormattedToApi() = nowUTC().formatToApi()

internal fun String.parseToOffsetDateTime(): OffsetDateTime {
  // Blank input gives OffsetDateTime.MIN instead of a parse exception.
  return if (this.isNotBlank()) {
    OffsetDateTime.parse(this)
  } else OffsetDateTime.MIN
}
