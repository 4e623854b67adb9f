/*
 * Keeps the chat lifecycle state and end reason in the ChatStore and tells registered listeners
 * about each transition. Every transition method writes the store first and then calls one
 * callback on each listener in registration order, so a listener that reads the store sees the new
 * value. The query methods read the store rather than a local field. Transitions are not checked
 * against the current state, so any method may be called from any state.
 */
package com.melvinia.beacon.internal.chat.common

import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.internal.chat.model.UserApi

internal class ChatStateManager(private val chatDatastore: ChatStore) {

    enum class ChatState {
        IDLE,
        INITIAL,
        MISSING_EMAIL,
        CREATED,
        AWAITING_AGENT,
        STARTED,
        FINISHED
    }

    enum class EndReason {
        USER_END_CHAT,
        USER_END_CHAT_UNASSIGNED,
        AGENT_END_CHAT,

        STALE_UNASSIGNED,
        STALE_USER_ACTIVITY,
        NOT_FINISHED
    }

    interface ChatStateListener {
        fun onAgentJoined(agent: UserApi)
        fun onAwaitingAgent()
        fun onCreated()
        fun onFinished(reason: EndReason)
        fun onIdle()
        fun onMissingEmail()
        fun onReset()
    }

    /**
     * Duplicates are allowed: a listener added twice gets every callback twice until
     * clearListeners empties the list.
     */
    private val listeners = mutableListOf<ChatStateListener>()

    fun addListener(listener: ChatStateListener) {
        listeners.add(listener)
    }

    fun startAwaitingAgent() {
        chatDatastore.chatState = ChatState.AWAITING_AGENT
        listeners.forEach {
            it.onAwaitingAgent()
        }
    }

    fun createChat() {
        chatDatastore.chatState = ChatState.CREATED
        listeners.forEach {
            it.onCreated()
        }
    }

    fun startChat(agent: UserApi) {
        chatDatastore.chatState = ChatState.STARTED
        listeners.forEach {
            it.onAgentJoined(agent)
        }
    }

    fun markMissingEmail() {
        chatDatastore.chatState = ChatState.MISSING_EMAIL
        listeners.forEach {
            it.onMissingEmail()
        }
    }

    fun setIdle() {
        chatDatastore.chatState = ChatState.IDLE
        listeners.forEach {
            it.onIdle()
        }
    }

    fun finishChat(reason: EndReason) {
        chatDatastore.chatState = ChatState.FINISHED
        chatDatastore.endReason = reason
        listeners.forEach {
            it.onFinished(reason)
        }
    }

    /**
     * Setting the reason back to NOT_FINISHED stops getEndReason from reporting the previous
     * chat's ending after a reset.
     */
    fun resetChat() {
        chatDatastore.endReason = EndReason.NOT_FINISHED
        chatDatastore.chatState = ChatState.INITIAL
        listeners.forEach {
            it.onReset()
        }
    }

    fun isInitial(): Boolean {
        return chatDatastore.chatState == ChatState.INITIAL
    }

    fun isMissingEmail(): Boolean {
        return chatDatastore.chatState == ChatState.MISSING_EMAIL
    }

    /**
     * AWAITING_AGENT counts as active, as do CREATED and STARTED; IDLE, INITIAL, MISSING_EMAIL and
     * FINISHED do not.
     */
    fun isActive(): Boolean {
        return chatDatastore.chatState == ChatState.CREATED ||
            chatDatastore.chatState == ChatState.STARTED ||
            chatDatastore.chatState == ChatState.AWAITING_AGENT
    }

    fun isFinished(): Boolean {
        return chatDatastore.chatState == ChatState.FINISHED
    }

    fun isStarted(): Boolean {
        return chatDatastore.chatState == ChatState.STARTED
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun getEndReason(): EndReason {
        return chatDatastore.endReason
    }
}
