/*
 * Validates a typed email, stores it, then loads the first conversation page.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.paging

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.form.ConversationListState
import com.melvinia.beacon.internal.core.extensions.isValidForEmail

internal class SubmitEmailUseCase(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ConversationsPagingUseCase,
) {
    suspend fun submitEmail(email: String): ConversationListState {
        return when {
            // Blank input resets the form, malformed input leaves it Idle, and only a valid
            // address is saved.
            email.isBlank() -> ConversationListState.Reset
            !email.isValidForEmail() -> ConversationListState.Idle
            else -> saveEmailAndLoad(email)
        }
    }

    internal suspend fun saveEmailAndLoad(email: String): ConversationListState {
        // Set before loading, because loadInitialConversations fetches only when the datastore
        // reports an email.
        dataStore.email = email
        return showPreviousMessagesUseCase.loadInitialConversations()
    }
}
