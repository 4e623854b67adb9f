/*
 * Lists the states a conversation list view can be in: a first page of previews, a further page,
 * an empty result, or one of three states without data.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.redux.ViewState

internal sealed class ConversationListState : ViewState {

    data class Conversations(
        val convos: List<BeaconConversationPreview>,
        val docsEnabled: Boolean,
        val hasMorePages: Boolean
    ) : ConversationListState()

    /**
     * Unlike Conversations, this carries no docsEnabled flag, only the previews and whether more
     * pages remain.
     */
    data class MoreConversations(
        val convos: List<BeaconConversationPreview>,
        val hasMorePages: Boolean
    ) : ConversationListState()

    data class Empty(val docsEnabled: Boolean) : ConversationListState()
    object Loading : ConversationListState()
    object Idle : ConversationListState()
    object Reset : ConversationListState()
}
