/*
 * Picks the session state the chat screen opens with, along one of three paths. When the state
 * manager reports no active chat, stored events are cleared, the chat reset and agents fetched for
 * an Initial state. When an active chat has not ended, pusher connects, incoming messages are
 * marked received, and a Started or Initial state is built. Otherwise the user is set idle and the
 * result is Finished with a stale-activity reason.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.internal.chat.realtime.pusher.PusherService
import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.chat.state.ChatSessionState
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.model.Mapper

internal class ChatLoader(
    private val datastore: BeaconDatastore,
    private val chatState: ChatStateManager,
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val pusherService: PusherService,
    private val mapper: Mapper,
    private val refreshEventsUseCase: RefreshEventsUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val beaconRepository: BeaconApi
) {
    private val isChatActive: Boolean
        get() = chatState.isActive()

    private suspend fun isChatRunning(): Boolean = !hasChatEnded()

    /**
     * A chat the repository cannot return, or any failure while loading it, counts as ended, so
     * getChat takes the stale-user path; a failure first goes to the error handler.
     */
    private suspend fun hasChatEnded(): Boolean = try {
        val chat = chatRepository.loadChat()
        chat?.hasEnded() ?: true
    } catch (e: Throwable) {
        chatErrorHandler.handleAgentEndChat(e)
        true
    }

    suspend fun getChat(): ChatSessionState {
        // The branches are checked in order, so the repository load inside isChatRunning happens
        // only when the chat is active.
        val state = when {
            !isChatActive -> fetchChatEvents()
            isChatRunning() -> loadChat()
            else -> handleStaleUser()
        }
        return state
    }

    private suspend fun fetchChatEvents(): ChatSessionState {
        eventRepository.clearEvents()
        chatState.resetChat()
        val agents = beaconRepository.fetchAgents()
        return ChatSessionState.Initial(agents)
    }

    private suspend fun loadChat(): ChatSessionState {
        val agent = chatRepository.getCurrentAgent()
        pusherService.connect()
        // Force incoming events to be marked as received.
        refreshEventsUseCase.markIncomingEventsReceived()

        val isStarted = chatState.isStarted()
        // A started flag without a stored agent, or a chat not yet started, both fall back to the
        // initial state with agents.
        if (!isStarted || agent == null) {
            val agents = beaconRepository.fetchAgents()
            return ChatSessionState.Initial(agents)
        }
        // Whether attachments are allowed comes from the stored contact form options at load time.
        val allowAttachments = datastore.contactFormOptions.allowAttachments
        return ChatSessionState.Started(allowAttachments, mapper.mapToUi(agent))
    }

    private fun handleStaleUser(): ChatSessionState {
        chatState.setIdle()
        return ChatSessionState.Finished(ChatStateManager.EndReason.STALE_USER_ACTIVITY)
    }
}
