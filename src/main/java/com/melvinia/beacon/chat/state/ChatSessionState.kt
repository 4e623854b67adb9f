/*
 * Chat session phases kept apart from ViewState: Idle, Initial with available agents, Started with
 * attachment flag and assigned agent, Finished with end reason; Initial and Started also sit
 * inside ChatLoadState.
 */
package com.melvinia.beacon.chat.state

import com.melvinia.beacon.internal.chat.common.ChatStateManager.EndReason
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.ui.model.BeaconAgent

internal sealed class ChatSessionState {
    object Idle : ChatSessionState()
    data class Initial(val agents: List<BeaconAgent>) : ChatSessionState()
    data class Started(
        val attachmentsEnabled: Boolean,
        val assignedAgent: AuthorUi
    ) : ChatSessionState()
    data class Finished(val reason: EndReason) : ChatSessionState()
}
