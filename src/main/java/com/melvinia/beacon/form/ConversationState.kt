/*
 * Models one conversation view: the full conversation, an extra batch of threads with a flag for
 * whether more remain, or an error.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.ui.model.BeaconConversationUI
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
import com.melvinia.beacon.redux.ViewState

internal sealed class ConversationState : ViewState {

    data class Conversation(val conversation: BeaconConversationUI) : ConversationState()
    data class MoreThreads(
        val threads: List<BeaconThreadUI>,
        val hasMoreThreads: Boolean
    ) : ConversationState()

    /**
     * Error is a ViewState.Failure, not a ConversationState subtype.
     */
    class Error(error: Throwable) : ViewState.Failure(error)
}
