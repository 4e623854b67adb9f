package com.melvinia.beacon.internal.ui.model

import org.threeten.bp.Instant

/**
 * What the user did in Beacon before writing, sent along with a new conversation or chat.
 * The time is kept outside equality, so the same search or article counts once.
 */
internal sealed class TimelineEvent {
    /**
     * The timestamp is set when the event object is created, as an ISO-8601 UTC string. It lives
     * outside the constructors, so equals ignores it and copy() stamps a fresh time.
     */
    val timestamp: String = Instant.now().toString()

    data class Search(val query: String) : TimelineEvent()
    data class ArticleViewed(val title: String) : TimelineEvent()
    data class ChatStarted(val url: String) : TimelineEvent()

    companion object {
        // Events keep their order, and each becomes exactly one API event.
        fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<ApiTimelineEvent> =
            events.map {
                when (it) {
                    is Search -> ApiTimelineEvent("search", it.timestamp, "Searched", query = it.query)
                    is ArticleViewed -> ApiTimelineEvent("article", it.timestamp, it.title)
                    is ChatStarted -> ApiTimelineEvent("chat", it.timestamp, "Chat started", url = it.url)
                }
            }
    }
}
