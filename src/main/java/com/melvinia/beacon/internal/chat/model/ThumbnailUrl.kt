/*
 * Holds three sized thumbnail URLs, each defaulting to an empty string.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ThumbnailUrl(
    val small: String = "",
    val med: String = "",
    val large: String = ""
)
