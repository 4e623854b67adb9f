/*
 * Rebuilds the chat screen state from the cached chat. No cached chat, an inactive chat state or
 * an ended chat gives Idle. An open chat gives Started with an assigned agent, or otherwise
 * Initial with agents fetched from the API.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.articles.DataSource
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.chat.state.ChatSessionState
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.model.Mapper

internal class InitChatUiFromCacheUseCase(
    private val datastore: BeaconDatastore,
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val mapper: Mapper,
    private val beaconRepository: BeaconApi
) {

    private fun isChatOpen() = chatState.isActive()

    /**
     * Only ids above 1 pass, so null, 0 or 1 send loadEvents to the Initial branch, while 2 is
     * valid.
     */
    private fun isValidId(id: Long?): Boolean = id != null && id > 1

    private suspend fun loadEvents(agentId: Long?): ChatSessionState {
        val agent = chatRepository.getCurrentAgent()

        return when {
            // Started needs all three: a started state, a stored current agent and a valid agent
            // id. Missing any one fetches the agent list instead.
            chatState.isStarted() && agent != null && isValidId(agentId) -> {
                val allowAttachments = datastore.contactFormOptions.allowAttachments
                ChatSessionState.Started(
                    attachmentsEnabled = allowAttachments,
                    assignedAgent = mapper.mapToUi(agent)
                )
            }
            else -> {
                val agents = beaconRepository.fetchAgents()
                ChatSessionState.Initial(agents)
            }
        }
    }

    internal suspend fun fetchEvents(): ChatSessionState {
        val chat = chatRepository.loadChat(DataSource.CACHE) ?: return ChatSessionState.Idle

        if (isChatOpen() && chat.hasEnded().not()) {
            return loadEvents(chat.agentId)
        } else {
            return ChatSessionState.Idle
        }
    }
}
