/*
 * Ends a chat: local state is finished first, with a reason chosen by getEndChatReason, and then
 * the server is told; a failed API call is only logged.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import timber.log.Timber

internal class EndChatUseCase(
        private val chatState: ChatStateManager,
        private val chatApiClient: ChatDataSource
) {

    suspend fun endChat() {
        chatState.finishChat(reason = getEndChatReason())

        // Local state stays finished even when this call throws.
        try {
            chatApiClient.endChat()
        } catch (e: Throwable) {
            Timber.i("Ignoring error ending chat via API : ${e.message}")
        }
    }

    internal fun getEndChatReason() =
            if (chatState.isStarted()) ChatStateManager.EndReason.USER_END_CHAT
            else ChatStateManager.EndReason.USER_END_CHAT_UNASSIGNED
}
