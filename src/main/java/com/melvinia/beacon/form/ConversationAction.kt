/*
 * Intents that request a conversation by id, or another page of its threads by page number.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.redux.ViewIntent

sealed class ConversationAction : ViewIntent {

    data class GetConversation(val conversationId: String) : ConversationAction()
    data class GetMoreConversationThreads(val conversationId: String, val page: Int) : ConversationAction()
}
