package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.state.ChatEvent
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi

internal class CheckMaxAttachmentsUseCase {

    // Counts media items that were actually exchanged (sent or received), ignoring link previews
    private fun countMediaItems(items: List<ChatItemUi>): Int {
        // Pending or failed uploads are not counted, so they never use up the limit.
        return items
            .filterIsInstance<ChatMediaUi>()
            .filter { it.isFromUnfurling.not() }
            .filter { it.status == ChatEventStatus.received || it.status == ChatEventStatus.sent }
            .count()
    }

    /**
     * The block only runs while the count is under the limit. For example, 19 counted items run
     * it, and 20 return MaxAttachmentsReached without calling it.
     */
    suspend fun checkMediaLimit(
        items: List<ChatItemUi>,
        block: suspend () -> ViewEvent
    ): ViewEvent {
        val totalMediaCount = countMediaItems(items)

        // At most 20 media items are allowed in a chat
        if (totalMediaCount >= 20) {
            return ChatEvent.MaxAttachmentsReached
        } else {
            return block()
        }
    }
}
