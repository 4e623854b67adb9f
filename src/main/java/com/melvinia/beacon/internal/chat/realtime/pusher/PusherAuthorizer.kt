/*
 * Supplies Pusher channel auth tokens by calling RealtimeAuthUseCase.pusherAuth synchronously. It
 * records each channel whose token comes back null or empty. hasAuthFailures reports whether any
 * are recorded, and clearAuthFailures resets the record.
 */
package com.melvinia.beacon.internal.chat.realtime.pusher

import com.melvinia.beacon.chat.events.RealtimeAuthUseCase
import com.pusher.client.Authorizer
import kotlinx.coroutines.runBlocking
import timber.log.Timber

internal class PusherAuthorizer(private val realtimeAuthUseCase: RealtimeAuthUseCase) : Authorizer {
    /**
     * A list, not a set, so a channel that fails twice is recorded twice.
     */
    private val failedChannels = mutableListOf<String>()

    private fun recordAuthFailure(
        channelName: String?,
        authToken: String?
    ) {
        // A failure for a null or empty channel name is not recorded.
        if (authToken.isNullOrEmpty() && !channelName.isNullOrEmpty()) {
            Timber.i("failed to get authToken for $channelName")
            failedChannels += channelName
        }
    }

    fun hasAuthFailures() : Boolean {
        return failedChannels.isNotEmpty()
    }

    override fun authorize(
        channelName: String?,
        socketId: String?
    ): String {
        // runBlocking holds the calling thread until the suspend call returns.
        return runBlocking {
            realtimeAuthUseCase.pusherAuth(
                channelName,
                socketId
            )
        }.also { token ->
            recordAuthFailure(channelName, token)
        }.orEmpty()
    }

    fun clearAuthFailures() {
        failedChannels.clear()
    }
}
