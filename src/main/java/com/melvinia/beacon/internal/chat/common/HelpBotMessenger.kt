/*
 * Posts help-bot chat messages into the local event repository. Each public send method resolves
 * one localized string and hands it to postEvent. postEvent wraps the string in a message event
 * with an id from chatIdGenerator and the bot as author, and stores it with localOnly status. If a
 * typing-indicator event is present, the new message replaces it instead of being added, so the
 * indicator turns into the message.
 */
package com.melvinia.beacon.internal.chat.common

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatIdGenerator
import com.melvinia.beacon.internal.chat.data.local.db.UserDbSamples
import com.melvinia.beacon.internal.chat.model.AuthorType
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.initials

internal class HelpBotMessenger(
    private val chatEventRepository: ChatEventRepository,
    private val stringResolver: BeaconStrings,
    private val chatIdGenerator: ChatIdGenerator
) {

    private fun postEvent(message: String) {
        ChatEventApi(
            id = chatIdGenerator.generateId(),
            type = ChatEventType.message,
            body = message,
            author = createHelpBotUser()
        ).let { event ->
            if (isTypingIndicatorShown()) {
                chatEventRepository.replaceEvent(
                    event,
                    ChatEventStatus.localOnly,
                    "HELP_BOT_IS_TYPING_EVENT_ID"
                )
            } else {
                // With no typing indicator present, the message is saved as a new event.
                chatEventRepository.saveEvent(
                    event,
                    ChatEventStatus.localOnly
                )
            }
        }
    }

    private fun createHelpBotUser(): UserApi {
        // Every bot message uses the help bot's fixed user id and the system author type, with
        // initials taken from the chatbot name.
        return UserApi(
            UserDbSamples.HELP_BOT_ID,
            AuthorType.system,
            stringResolver.chatbotName(),
            stringResolver.chatbotName().initials(),
            ""
        )
    }

    private fun isTypingIndicatorShown(): Boolean {
        return chatEventRepository.hasEvent("HELP_BOT_IS_TYPING_EVENT_ID")
    }

    fun sendWelcome() {
        postEvent(stringResolver.chatbotConfirmMessage())
    }

    fun sendAgentDisconnected(name: String) {
        postEvent(stringResolver.chatbotAgentDisconnectedMessage(name))
    }

    /**
     * ChatErrorHandler posts this message for API and IO errors that are not handled by a state
     * change.
     */
    fun sendConnectionError() {
        postEvent(stringResolver.chatbotGenericErrorMessage())
    }

    fun sendTimeout() {
        postEvent(stringResolver.chatbotInactivityPrompt())
    }

    fun sendGreeting() {
        postEvent(stringResolver.chatbotGreet())
    }

    fun sendEmailPrompt() {
        postEvent(stringResolver.chatbotPromptEmail())
    }
}
