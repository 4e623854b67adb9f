/*
 * Passes events from a Pusher presence channel to RealtimeEventHandler and tracks whether
 * authentication last failed. onAuthenticationFailure sets authFailed and each delivered event
 * clears it. Subscription success is only logged, and the member join, leave and list callbacks do
 * nothing.
 */
package com.melvinia.beacon.internal.chat.realtime.pusher

import com.melvinia.beacon.internal.chat.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.User
import timber.log.Timber

internal class PresenceChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {
    /**
     * Set true by onAuthenticationFailure and false by onEvent; onSubscriptionSucceeded leaves it
     * as it is.
     */
    var authFailed: Boolean = false

    override fun onEvent(
        channelName: String,
        eventName: String,
        data: String
    ) {
        Timber.d("Presence onEvent: $eventName, $channelName")
        realtimeEventHandler.handleEvent(eventName, data)
        // The flag resets only after the handler returns, so an exception thrown from handleEvent
        // leaves it unchanged.
        authFailed = false
    }

    override fun onAuthenticationFailure(
        message: String,
        e: Exception
    ) {
        Timber.e(e, "Presence onAuthenticationFailure $message")
        authFailed = true
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("Presence onSubscriptionSucceeded $channelName")
    }

    /**
     * Presence membership changes are not passed to the handler.
     */
    override fun userSubscribed(
        channelName: String?,
        user: User?
    ) {
        // no-op
    }

    override fun onUsersInformationReceived(
        channelName: String?,
        users: MutableSet<User>?
    ) {
        //  no-op
    }

    override fun userUnsubscribed(
        channelName: String?,
        user: User?
    ) {
        //  no-op
    }
}
