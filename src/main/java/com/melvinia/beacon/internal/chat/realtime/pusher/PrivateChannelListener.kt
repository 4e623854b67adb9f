/*
 * Passes events from a Pusher private channel to RealtimeEventHandler and keeps an authFailed
 * flag. An authentication failure sets the flag and each delivered event clears it.
 */
package com.melvinia.beacon.internal.chat.realtime.pusher

import com.melvinia.beacon.internal.chat.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import timber.log.Timber

internal class PrivateChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {
    /**
     * Stays true after an authentication failure until the next event arrives.
     */
    var authFailed: Boolean = false


    override fun onEvent(
        channelName: String,
        eventName: String,
        data: String
    ) {
        Timber.d("private onEvent: $eventName, $channelName")
        realtimeEventHandler.handleEvent(eventName, data)
        // Cleared after handleEvent returns, so an exception from the handler leaves the flag set.
        authFailed = false
    }

    override fun onAuthenticationFailure(
        message: String,
        e: Exception
    ) {
        Timber.e(e, "private onAuthenticationFailure $message")
        authFailed = true
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("private onSubscriptionSucceeded $channelName")
    }
}
