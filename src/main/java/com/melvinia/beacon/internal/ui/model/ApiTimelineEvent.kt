/*
 * One timeline entry; url and query default to empty strings when omitted.
 */
package com.melvinia.beacon.internal.ui.model

internal data class ApiTimelineEvent(
    val type: String,
    val timestamp: String,
    val title: String,
    val url: String = "",
    val query: String = ""
)
