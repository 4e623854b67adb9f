/*
 * Sorts chat failures into outcomes: an unauthorized API error moves the chat to missing-email, a
 * not-found API error finishes it as ended by the agent, and other API or IO errors post a
 * help-bot connection message. Anything else is passed to the caller's failure callback or
 * dropped. Results surface only through the shared ChatStateManager and HelpBotMessenger, so that
 * manager's listeners see them.
 */
package com.melvinia.beacon.internal.chat.common

import com.melvinia.beacon.chat.state.ChatLoadState
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.chat.api.ChatApiException
import java.io.IOException
import timber.log.Timber

internal class ChatErrorHandler(
    private val chatState: ChatStateManager,
    private val helpBot: HelpBotMessenger
) {
    fun handleError(exception: Throwable, unrecoverableError: (ViewState.Failure) -> Unit) {
        when {
            // The unauthorized branch must stay above the broader ChatApiException branch, because
            // when picks the first match. Swapped, auth failures would become connection messages.
            exception is ChatApiException && exception.isUnauthorized() -> {
                chatState.markMissingEmail()
            }
            exception is ChatApiException || exception is IOException -> {
                handleConnectionError()
            }
            else -> {
                unrecoverableError(ChatLoadState.Error(exception))
            }
        }
    }

    /**
     * @return true when we handled an error and consumed it.
     * Otherwise, false if it wasn't handled.
     */
    fun handleChatError(exception: Throwable): Boolean {
        return when {
            exception is ChatApiException && exception.isNotFound() -> {
                chatState.finishChat(ChatStateManager.EndReason.AGENT_END_CHAT)
                true
            }
            else -> {
                Timber.d(exception, "Ignored Error ${exception.message}")
                false
            }
        }
    }

    fun handleAgentEndChat(exception: Throwable) {
        when (exception) {
            is ChatApiException -> {
                if (exception.isNotFound()) {
                    chatState.finishChat(ChatStateManager.EndReason.AGENT_END_CHAT)
                } else {
                    handleConnectionError()
                }
            }
            is IOException -> {
                handleConnectionError()
            }
            else -> {
                //No-op
            }
        }
    }

    private fun handleConnectionError() {
        helpBot.sendConnectionError()
    }
}
