/*
 * Fetches one page of conversation previews from the API and turns it into a list state, tagging
 * it with the datastore's docs flag.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.paging

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.form.ConversationListState
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview

internal class GetConversationsUseCase(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
) {

    /**
     * Keeps only previews with at least one thread; counts 0 and 2 keep just the second.
     */
    private fun List<BeaconConversationPreview>.filterWithThreads() = filter {
        it.threadCount > 0
    }

    suspend fun fetchPage(nextPage: Int): ConversationListState {
        val result = repository.fetchConversations(page = nextPage)

        // Emptiness is checked before filtering, so a page whose items all have zero threads
        // yields Conversations with an empty list, not Empty.
        return if (result.items.isEmpty()) {
            ConversationListState.Empty(datastore.docsEnabled)
        } else {
            ConversationListState.Conversations(
                convos = result.items.filterWithThreads(),
                docsEnabled = datastore.docsEnabled,
                hasMorePages = result.paging.hasMore(),
            )
        }
    }
}
