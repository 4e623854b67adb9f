package com.melvinia.beacon.internal.chat.realtime

import com.melvinia.beacon.chat.events.ChatCacheRepository
import com.melvinia.beacon.chat.events.ChatSyncRepository
import com.melvinia.beacon.chat.events.MissedEventsRefresher
import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.common.HelpBotMessenger
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.RealtimeEventData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Turns each event the chat's Pusher channels deliver into the change it stands for: a message is
 * fetched and stored, an agent's arrival starts the chat, the end finishes it, typing shows.
 */
internal class RealtimeEventHandler(
    private val parser: RealtimeEventParser,
    private val chatSyncRepository: ChatSyncRepository,
    private val chatCacheRepository: ChatCacheRepository,
    private val chatRepository: ChatRepository,
    private val chatState: ChatStateManager,
    private val eventRepository: ChatEventRepository,
    private val helpBot: HelpBotMessenger,
    private val mapper: Mapper,
    private val chatErrorHandler: ChatErrorHandler,
    private val missedEventsRefresher: MissedEventsRefresher
) {

    /**
     * The Pusher callback returns as soon as the event is parsed. Each event then gets its own
     * coroutine, so two events arriving close together are not guaranteed to be handled in arrival
     * order.
     */
    fun handleEvent(eventName: String, data: String) {
        // Unreadable or incomplete JSON comes back as ParsingError rather than throwing, and is
        // then handled like any other event.
        val event = parser.parseEvent(eventName, data)
        Timber.d("Realtime $eventName: $event")
        // Pusher calls back on its own thread; the work that follows reads and writes the network
        // and the database.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                handle(event)
            } catch (e: Throwable) {
                // Any failure during handling, whether network or database, is passed to the chat
                // error handler instead of leaving the coroutine.
                chatErrorHandler.handleChatError(e)
            }
        }
    }

    private suspend fun handle(event: RealtimeEventData) {
        // AgentTyping shows nothing when there is no current agent. AgentLeft with no current
        // agent sends an empty display name.
        when (event) {
            is RealtimeEventData.AddMessage -> chatSyncRepository.handleEvent(event.eventId)
            is RealtimeEventData.UpdateMessage -> chatCacheRepository.storeEvent(event.eventId)
            is RealtimeEventData.AgentJoined -> {
                // The agent is stored first, because AgentLeft and AgentTyping later read it back
                // from the repository.
                chatRepository.updateAgent(event.agent)
                chatState.startChat(event.agent)
            }
            is RealtimeEventData.AgentLeft ->
                helpBot.sendAgentDisconnected(chatRepository.getCurrentAgent()?.displayName.orEmpty())
            is RealtimeEventData.EndChat -> chatState.finishChat(event.reason)
            is RealtimeEventData.InactivityCustomer -> helpBot.sendTimeout()
            is RealtimeEventData.AgentTyping -> chatRepository.getCurrentAgent()?.let { agent ->
                val typing = ChatEventApi(
                    id = AGENT_TYPING_EVENT_ID,
                    type = ChatEventType.isTypingMessage,
                    body = "",
                    author = mapper.mapToApi(agent)
                )
                // Every typing indicator is saved under the same id, so AgentTypingStopped can
                // delete it without knowing which agent typed.
                eventRepository.saveEvent(typing, ChatEventStatus.localOnly)
            }
            is RealtimeEventData.AgentTypingStopped -> eventRepository.deleteEvent(AGENT_TYPING_EVENT_ID)
            // An event that could not be read may have been a message: the events are checked
            // against the server's count.
            is RealtimeEventData.ParsingError -> missedEventsRefresher.refreshEventsIfNeeded()
            is RealtimeEventData.Unsupported -> Unit
        }
    }

    private companion object {
        /**
         * This is the one id shared by saving and deleting the typing indicator. Changing it in
         * only one place would leave indicators that are never removed.
         */
        const val AGENT_TYPING_EVENT_ID = "AGENT_IS_TYPING_EVENT_ID"
    }
}
