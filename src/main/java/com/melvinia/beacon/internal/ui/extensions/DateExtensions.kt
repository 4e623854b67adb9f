/*
 * Formats an ISO-8601 instant string as a short age label, such as a number of minutes, hours or
 * days, or a calendar date. It also defines two small integer predicates. Both the timestamp and
 * the current time are read in UTC.
 */
package com.melvinia.beacon.internal.ui.extensions

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

private const val SHORT_YEAR_DATE_PATTERN = "MMM d, yyyy"
private const val SHORT_DATE_PATTERN = "MMM d"
private val shortYearDateFormatter =
    DateTimeFormatter.ofPattern(SHORT_YEAR_DATE_PATTERN)
private val shortDateFormatter =
    DateTimeFormatter.ofPattern(SHORT_DATE_PATTERN)

fun String.relativeTime(
    justNowText: String
): String {
    // Throws DateTimeParseException if the string is not an ISO instant such as one ending in "Z".
    val createdAt = Instant.parse(this)

    val createdAtDateTime = LocalDateTime.ofInstant(createdAt, ZoneOffset.UTC)
    val todayDateTime = LocalDateTime.now(Clock.systemUTC())

    // A timestamp from an earlier UTC calendar year always shows the year, even if it is only one
    // day old.
    if (createdAtDateTime.year < todayDateTime.year) return createdAtDateTime.format(shortYearDateFormatter)
    // Only whole units count. Ten days ago gives "MMM d", three days ago gives "3d", and 90
    // minutes ago gives "1h" because the day check finds zero.
    ChronoUnit.DAYS.between(createdAtDateTime, todayDateTime).let { daysBetween ->
        if (daysBetween > 7) return createdAtDateTime.format(shortDateFormatter)
        if (daysBetween > 0) return "${daysBetween}d"
    }
    ChronoUnit.HOURS.between(createdAtDateTime, todayDateTime).let { hoursBetween ->
        if (hoursBetween > 0) return "${hoursBetween}h"
    }
    ChronoUnit.MINUTES.between(createdAtDateTime, todayDateTime).let { minutesBetween ->
        if (minutesBetween > 0) return "${minutesBetween}m"
    }

    // Anything under a minute, including future timestamps, falls through to the caller's text.
    return justNowText
}

val Int.isMoreThanOne: Boolean
    inline get() {
        return this > 1
    }

val Int.isZero: Boolean
    inline get() {
        return this == 0
    }
