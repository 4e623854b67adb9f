/*
 * Lists the chat event names the client knows, each tied to its string. fromEventName turns an
 * incoming name into a constant by exact, case-sensitive comparison, and toString returns the same
 * string, so a known value survives a round trip through its name.
 */
package com.melvinia.beacon.internal.chat.model

internal enum class EventType(val eventName: String) {

    EVENT_ADDED("event-added"),
    MESSAGE_ADDED("message-added"),
    MESSAGE_UPDATED("message-updated"),
    CHAT_ENDED("chat-ended"),
    CHAT_ENDED_INACTIVE("chat-ended-inactive"),
    AGENT_JOINED("client-agent-joined-chat"),
    AGENT_LEFT("client-agent-left-chat"),
    USER_TYPING("client-user-typing"),
    USER_STOPPED_TYPING("client-user-typing-stopped"),
    CUSTOMER_INACTIVE("customer-inactive"),
    Unsupported("");

    /*
    Other unknown event types will fall in "Unsupported".
     */

    override fun toString() = eventName

    companion object {
        /**
         * Any name not matched below, including one that differs only in letter case, yields
         * Unsupported rather than an exception, so unknown server event names reach callers as
         * that constant.
         */
        fun fromEventName(eventName: String) = when (eventName) {
            MESSAGE_ADDED.eventName -> MESSAGE_ADDED
            MESSAGE_UPDATED.eventName -> MESSAGE_UPDATED
            CHAT_ENDED.eventName -> CHAT_ENDED
            CHAT_ENDED_INACTIVE.eventName -> CHAT_ENDED_INACTIVE
            AGENT_JOINED.eventName -> AGENT_JOINED
            AGENT_LEFT.eventName -> AGENT_LEFT
            EVENT_ADDED.eventName -> EVENT_ADDED
            USER_TYPING.eventName -> USER_TYPING
            USER_STOPPED_TYPING.eventName -> USER_STOPPED_TYPING
            CUSTOMER_INACTIVE.eventName -> CUSTOMER_INACTIVE
            else -> Unsupported
        }
    }
}
