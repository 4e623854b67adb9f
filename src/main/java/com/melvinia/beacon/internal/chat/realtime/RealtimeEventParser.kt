/*
 * Turns a realtime event name and its JSON payload into a RealtimeEventData result. parseEvent
 * maps the name through EventType.fromEventName and hands the payload to a private helper, which
 * decodes it with one of three Moshi adapters and checks the fields it needs. A helper returns
 * ParsingError when those fields are absent. IOException and JsonDataException thrown while
 * decoding are caught in parseEvent and also become ParsingError, so callers get a result value
 * rather than a parse exception. Event types with no branch, and EVENT_ADDED actions other than an
 * agent disconnect, give Unsupported.
 */
package com.melvinia.beacon.internal.chat.realtime

import com.melvinia.beacon.internal.chat.common.ChatStateManager.EndReason
import com.melvinia.beacon.internal.chat.model.EventAction
import com.melvinia.beacon.internal.chat.model.EventAction.AGENT_DISCONNECTED
import com.melvinia.beacon.internal.chat.model.EventType
import com.melvinia.beacon.internal.chat.model.EventType.*
import com.melvinia.beacon.internal.chat.model.RealTimeEventApiWrapper
import com.melvinia.beacon.internal.chat.model.RealTimeTypingEvent
import com.melvinia.beacon.internal.chat.model.RealtimeEventData
import com.melvinia.beacon.internal.chat.model.UserApi
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import timber.log.Timber
import java.io.IOException

/**
 * A Moshi instance can be passed in; the default is a plain builder with no added adapters.
 */
internal class RealtimeEventParser(
    moshi: Moshi = Moshi.Builder().build()
) {
    /**
     * Adapters are built once per parser and reused on every call; the wrapper adapter serves
     * message, event-added and chat-ended payloads.
     */
    private val wrapperAdapter = moshi.adapter(RealTimeEventApiWrapper::class.java)
    private val userAdapter = moshi.adapter(UserApi::class.java)
    private val typingAdapter = moshi.adapter(RealTimeTypingEvent::class.java)

    fun parseEvent(
        eventName: String,
        data: String
    ): RealtimeEventData {
        // The try wraps the whole dispatch, so a decode exception thrown inside any helper below
        // lands in these catches.
        return try {
            val event = EventType.fromEventName(eventName)
            when (event) {
                MESSAGE_ADDED,
                MESSAGE_UPDATED -> parseMessage(data, event)
                AGENT_JOINED -> parseAgentJoined(data)
                CHAT_ENDED,
                CHAT_ENDED_INACTIVE -> parseChatEnded(data, event)
                EVENT_ADDED -> parseEventAdded(data)
                // This event carries no fields the parser needs, so its payload is not read.
                CUSTOMER_INACTIVE -> RealtimeEventData.InactivityCustomer
                USER_TYPING -> parseTyping(data, isTyping = true)
                USER_STOPPED_TYPING -> parseTyping(data, isTyping = false)
                else -> RealtimeEventData.Unsupported
            }
        } catch (e: IOException) {
            // Both catch blocks return the same ParsingError; only the log text tells the two
            // failures apart.
            Timber.w("Error parsing the JSON from realtime event ${e.message}")
            RealtimeEventData.ParsingError
        } catch (e: JsonDataException) {
            Timber.w("Unexpected JSON in realtime event ${e.message}")
            RealtimeEventData.ParsingError
        }
    }

    private fun parseMessage(
        data: String,
        event: EventType
    ): RealtimeEventData {
        // fromJson can give null, for example for a payload of JSON null; the safe calls then
        // leave both ids null, which leads to ParsingError.
        val message = wrapperAdapter.fromJson(data)
        val eventId = message?.data?.eventId
        val chatId = message?.data?.chatId
        return when {
            // Empty strings count as missing: {"data":{"chatId":"","eventId":"e1"}} gives
            // ParsingError.
            chatId.isNullOrEmpty() || eventId.isNullOrEmpty() -> RealtimeEventData.ParsingError
            else -> {
                // parseEvent only calls this with MESSAGE_ADDED or MESSAGE_UPDATED, so the
                // fallback branch is not reached from there.
                when (event) {
                    MESSAGE_ADDED -> RealtimeEventData.AddMessage(
                        chatId = chatId,
                        eventId = eventId
                    )
                    MESSAGE_UPDATED -> RealtimeEventData.UpdateMessage(
                        chatId = chatId,
                        eventId = eventId
                    )
                    else -> RealtimeEventData.Unsupported
                }
            }
        }
    }

    private fun parseAgentJoined(data: String): RealtimeEventData {
        val agent = userAdapter.fromJson(data)
        // Only the id is checked; the decoded UserApi is passed on whole, with its other fields as
        // they came.
        return if (agent?.id != null) {
            RealtimeEventData.AgentJoined(agent)
        } else {
            RealtimeEventData.ParsingError
        }
    }

    private fun parseChatEnded(
        data: String,
        event: EventType
    ): RealtimeEventData {
        val chatId = extractChatId(data)

        return when {
            // Empty chat ids are rejected here as well as null ones.
            chatId.isNullOrEmpty() -> RealtimeEventData.ParsingError
            else -> {
                // if we get a chat ended inactive push from the backend, we need to send the appropriate end reason to our end chat logic.
                // otherwise, we'll treat this as the agent ending the chat.
                val endReason = when (event) {
                    CHAT_ENDED_INACTIVE -> EndReason.STALE_USER_ACTIVITY
                    else -> EndReason.AGENT_END_CHAT
                }
                RealtimeEventData.EndChat(chatId = chatId, reason = endReason)
            }
        }
    }

    private fun parseTyping(
        data: String,
        isTyping: Boolean
    ): RealtimeEventData {
        val typingEvent = typingAdapter.fromJson(data)
        return typingEvent?.let {
            when {
                // A user object must be present but is not forwarded; only isNote goes on, and
                // isTyping picks between the started and stopped results.
                typingEvent.user == null -> RealtimeEventData.ParsingError
                isTyping -> RealtimeEventData.AgentTyping(isNote = typingEvent.isNote)
                else -> RealtimeEventData.AgentTypingStopped(isNote = typingEvent.isNote)
            }
        } ?: RealtimeEventData.ParsingError
    }

    private fun parseEventAdded(data: String): RealtimeEventData {
        val parsedEvent = wrapperAdapter.fromJson(data)
        val action = parsedEvent?.data?.action
        val chatId = parsedEvent?.data?.chatId

        // Only null is checked, so an empty chatId with a disconnect action still produces
        // AgentLeft("").
        return if (action != null && chatId != null) {
            // An action that EventAction maps to anything other than AGENT_DISCONNECTED gives
            // Unsupported rather than an error.
            when (EventAction.fromActionName(action)) {
                AGENT_DISCONNECTED -> RealtimeEventData.AgentLeft(chatId)
                else -> RealtimeEventData.Unsupported
            }
        } else {
            RealtimeEventData.ParsingError
        }
    }

    /**
     * Decodes the full wrapper and reads only the chat id; a null decode gives null.
     */
    private fun extractChatId(data: String): String? {
        val updateEvent = wrapperAdapter.fromJson(data)
        return updateEvent?.data?.chatId
    }
}
