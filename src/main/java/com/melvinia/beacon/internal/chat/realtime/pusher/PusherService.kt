/*
 * Keeps a single Pusher connection tied to the cached chat's two channels and remembers their
 * names. A later connect subscribes again only when the chat's private channel name has changed.
 * The stored names also tell unsubscribe what to drop and updatePresence where to send. connect
 * must have subscribed the private channel before updatePresence sends anything; until then typing
 * updates are dropped.
 */
package com.melvinia.beacon.internal.chat.realtime.pusher

import com.melvinia.beacon.internal.chat.realtime.RealtimeConnection
import com.melvinia.beacon.articles.DataSource
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.internal.chat.model.EventType
import com.melvinia.beacon.internal.chat.model.RealTimeTypingEvent
import com.melvinia.beacon.internal.chat.model.UserApi
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionState
import com.squareup.moshi.Moshi

/**
 * The chat's Pusher connection: its private channel carries the chat's events, its presence
 * channel who is there; the customer's typing goes out as client events.
 */
internal class PusherService(
    private val pusher: Pusher,
    private val chatRepository: ChatRepository,
    private val privateChannelListener: PrivateChannelListener,
    private val presenceChannelListener: PresenceChannelListener,
    private val pusherAuthorizer: PusherAuthorizer,
    private val connection: RealtimeConnection
) {
    /**
     * Name of the private channel subscribed now; null before the first connect and after
     * unsubscribe.
     */
    private var privateChannel: String? = null
    private var presenceChannel: String? = null
    private val typingAdapter = Moshi.Builder().build().adapter(RealTimeTypingEvent::class.java)
    /**
     * Every known event name except Unsupported is bound on both channels, so the listeners
     * receive all types the parser can read.
     */
    private val eventNames = EventType.values().filter { it != EventType.Unsupported }.map { it.eventName }.toTypedArray()

    /** Connects and subscribes to the current chat's channels; without a chat it does nothing. */
    suspend fun connect() {
        val chat = chatRepository.loadChat(DataSource.CACHE) ?: return
        // Runs on every connect, even when the channels stay as they are.
        pusherAuthorizer.clearAuthFailures()
        pusher.connect(connection, ConnectionState.ALL)
        // Only the private name is compared. Calling connect twice for one chat subscribes once.
        // If the cached chat has a new private channel, the old pair is dropped first.
        if (privateChannel != chat.pusherPrivate) {
            unsubscribe()
            pusher.subscribePrivate(chat.pusherPrivate, privateChannelListener, *eventNames)
            pusher.subscribePresence(chat.pusherPresence, presenceChannelListener, *eventNames)
            privateChannel = chat.pusherPrivate
            // Both names are recorded only after both subscribe calls have returned.
            presenceChannel = chat.pusherPresence
        }
    }

    fun disconnect() = pusher.disconnect()

    fun isConnected(): Boolean = pusher.connection.state == ConnectionState.CONNECTED

    fun unsubscribe() {
        privateChannel?.let { pusher.unsubscribe(it) }
        presenceChannel?.let { pusher.unsubscribe(it) }
        // Clearing the names makes the next connect subscribe again, even for the same chat.
        privateChannel = null
        presenceChannel = null
    }

    /** Tells the agent whether the customer is typing. */
    fun updatePresence(user: UserApi, isTyping: Boolean) {
        // Returns silently when no channel is recorded or Pusher has no channel object for that
        // name.
        val channel = privateChannel?.let { pusher.getPrivateChannel(it) } ?: return
        // A channel whose subscription has not completed yet is skipped instead of triggered.
        if (!channel.isSubscribed) return
        val event = if (isTyping) EventType.USER_TYPING else EventType.USER_STOPPED_TYPING
        channel.trigger(event.eventName, typingAdapter.toJson(RealTimeTypingEvent(user)))
    }
}
