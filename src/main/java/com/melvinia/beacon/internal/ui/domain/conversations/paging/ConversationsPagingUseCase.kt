/*
 * Loads conversation pages for a list screen, running each fetch through GetConversationsUseCase
 * on an IO context (Dispatchers.IO unless another is injected). The first page is fetched only
 * when the datastore reports a user email. Later pages are rewrapped as MoreConversations so
 * callers can tell appended pages from the initial list.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.paging

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.form.ConversationListState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConversationsPagingUseCase(
    private val dataStore: BeaconDatastore,
    private val getConversationsUseCase: GetConversationsUseCase,
    private val ioContext: CoroutineContext = Dispatchers.IO,
) {
    suspend fun loadInitialConversations(): ConversationListState {
        return if (dataStore.userHasEmail()) {
            withContext(ioContext) {
                // Initial loading always starts at page 1, while loadConversations uses whatever
                // page number the caller passes.
                getConversationsUseCase.fetchPage(nextPage = 1)
            }
        } else {
            // Without an email no request is made and the list stays in Loading.
            ConversationListState.Loading
        }
    }

    suspend fun loadConversations(page: Int): ConversationListState {
        return withContext(ioContext) {
            getConversationsUseCase.fetchPage(nextPage = page)
        }.let {
            // Any non-Conversations result, including Empty, becomes an empty MoreConversations
            // with hasMorePages false, which stops further paging.
            if (it is ConversationListState.Conversations) {
                ConversationListState.MoreConversations(
                    convos = it.convos,
                    hasMorePages = it.hasMorePages,
                )
            } else {
                ConversationListState.MoreConversations(convos = emptyList(), hasMorePages = false)
            }
        }
    }
}
