/*
 * Compares the server's event count with the locally stored message count and, when the server is
 * ahead, asks RefreshEventsUseCase to mark incoming events received. The two counts are read in
 * sequence on each call, and both outcomes are logged with Timber.
 */
package com.melvinia.beacon.chat.events

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.domain.chat.usecases.RefreshEventsUseCase
import timber.log.Timber

internal class MissedEventsRefresher(
    private val chatApiClient: ChatDataSource,
    private val eventsRepository: ChatEventRepository,
    private val refreshEventsUseCase: RefreshEventsUseCase
) {

    // Refreshes the local events only when the API reports more events than are stored.
    suspend fun refreshEventsIfNeeded() {
        val countAPI = chatApiClient.getEventsCount()
        val countDb = eventsRepository.countMessages()
        // For example, API 12 with local 9 triggers the refresh, while API 0 never does, whatever
        // the local count.
        if (countAPI > 0 && countAPI > countDb) {
            Timber.d("Event refreshing as CountAPI: $countAPI is more than CountDB: $countDb")
            refreshEventsUseCase.markIncomingEventsReceived()
        } else {
            Timber.d("Event refresh not needed. CountAPI: $countAPI CountDB: $countDb")
        }
    }
}
