/*
 * Reports chat as available only when the effective configuration enables it and the agent lookup
 * returns a non-empty list.
 */
package com.melvinia.beacon.internal.chat.domain.chooser

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.api.ChatDataSource

internal class ChatAvailabilityChecker(
    private val datastore: BeaconDatastore,
    private val chatApiClient: ChatDataSource
) {

    suspend fun isChatAvailable(): Boolean {
        val config = datastore.configWithOverrides
        if (!config.messaging.chatEnabled) return false
        // Any failure of the agent lookup counts as unavailable instead of propagating.
        return try {
            chatApiClient.getAgents().isNotEmpty()
        } catch (throwable: Throwable) {
            false
        }
    }
}
