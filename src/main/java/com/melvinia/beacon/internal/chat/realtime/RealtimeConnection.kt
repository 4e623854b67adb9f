/*
 * Listens to Pusher connection changes and logs each one. After a reconnect during an active chat,
 * it fetches missed events on the IO dispatcher. Connection errors are only logged.
 */
package com.melvinia.beacon.internal.chat.realtime

import com.melvinia.beacon.chat.events.MissedEventsRefresher
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Watches the Pusher socket: when it connects again after a drop, the events the chat may have
 * missed meanwhile are fetched.
 */
internal class RealtimeConnection(
    private val missedEventsRefresher: MissedEventsRefresher,
    private val chatState: ChatStateManager
) : ConnectionEventListener {

    override fun onConnectionStateChange(change: ConnectionStateChange) {
        Timber.d("Realtime connection ${change.previousState} -> ${change.currentState}")
        // Only a change from RECONNECTING to CONNECTED counts, so a first connect, which comes
        // from CONNECTING, fetches nothing. Nothing is fetched when no chat is active.
        if (change.currentState == ConnectionState.CONNECTED && change.previousState == ConnectionState.RECONNECTING && chatState.isActive()) {
            GlobalScope.launch(Dispatchers.IO) {
                // A failed refresh is logged as a warning, not thrown.
                runCatching { missedEventsRefresher.refreshEventsIfNeeded() }.onFailure { Timber.w(it) }
            }
        }
    }

    override fun onError(message: String?, code: String?, e: Exception?) {
        Timber.w(e, "Realtime connection error $code: $message")
    }
}
