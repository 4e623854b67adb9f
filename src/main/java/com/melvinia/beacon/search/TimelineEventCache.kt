package com.melvinia.beacon.search

import com.melvinia.beacon.internal.ui.model.TimelineEvent

internal object TimelineEventCache {

  /**
   * LinkedHashSet keeps insertion order and ignores an event equal to one already held, so
   * re-adding it neither duplicates it nor moves it to the end.
   */
  private var events: MutableSet<TimelineEvent> = LinkedHashSet()

  fun clear() {
    events.clear()
  }

  fun add(activity: TimelineEvent) {
    events.add(activity)
  }

  // Returns at most the 15 most recently added events, in insertion order.
  fun getRecentEvents(): List<TimelineEvent> {
    val eventSize = events.size
    return events.run {
      if (eventSize > 15) {
        // With 20 events this drops the first 5, leaving the last 15 in insertion order.
        drop(eventSize - 15)
      } else {
        toList()
      }
    }
  }
}
