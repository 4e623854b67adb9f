/*
 * Screen-level chat states. Initial, Created and MissingEmail share one shape: the event list plus
 * ChatSessionState.Initial agents. Started pairs the list with ChatSessionState.Started, and
 * Finished keeps no list, only the end reason and transcript flag.
 */
package com.melvinia.beacon.chat.state

import com.melvinia.beacon.internal.chat.common.ChatStateManager.EndReason
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.redux.ViewState

/**
 * View states for Chat.
 */
internal sealed class ChatLoadState : ViewState {
    /**
     * Error extends ViewState.Failure rather than ChatLoadState, so a when over ChatLoadState
     * never covers it.
     */
    class Error(error: Throwable) : ViewState.Failure(error)

    data class Initial(
        val events: List<ChatItemUi>,
        val fields: ChatSessionState.Initial,
    ) : ChatLoadState()

    data class Created(
        val events: List<ChatItemUi>,
        val fields: ChatSessionState.Initial,
    ) : ChatLoadState()

    data class MissingEmail(
        val events: List<ChatItemUi>,
        val fields: ChatSessionState.Initial,
    ) : ChatLoadState()

    data class Started(
        val events: List<ChatItemUi>,
        val fields: ChatSessionState.Started,
    ) : ChatLoadState()

    data class Finished(
        val reason: EndReason,
        val emailTranscriptEnabled: Boolean
    ) : ChatLoadState()
}
