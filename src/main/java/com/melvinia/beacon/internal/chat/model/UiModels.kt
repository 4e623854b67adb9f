/*
 * Flattens stored chat events into UI items by passing each event to the mapper together with its
 * neighbours.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao.EventFull

internal fun convertToChatEventUis(
    events: List<EventFull>,
    mapper: Mapper,
): List<ChatItemUi> = ArrayList<ChatItemUi>().apply {
    if (events.isNotEmpty()) {
        events.forEachIndexed { index, event ->
            val previousItem = if (index == 0) null else events[index - 1]
            val nextItem = if (index + 1 < events.size) events[index + 1] else null
            // The first event gets a null previous and the last a null next; each event's items
            // are appended in order.
            addAll(mapper.mapToUi(previousItem, nextItem, event))
        }
    }
}
