/*
 * Shows a help bot typing indicator by storing a local-only event under one fixed id, and hides it
 * by deleting that id. setTyping adds the event only when none is stored.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.local.db.UserDbSamples
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi

internal class HelpBotTypingUseCase(
    private val chatEventRepository: ChatEventRepository,
    mapper: Mapper
) {

    /**
     * The help bot user is mapped once at construction and reused as the author of every typing
     * event.
     */
    private val user = mapper.mapToApi(UserDbSamples.helpBot())

    private fun createTypingEvent(user: UserApi?): ChatEventApi {
        return ChatEventApi(
            id = "HELP_BOT_IS_TYPING_EVENT_ID",
            type = ChatEventType.isTypingMessage,
            body = "",
            author = user
        )
    }

    private fun sendTypingEvent() {
        val typingEventApi: ChatEventApi = createTypingEvent(user)
        chatEventRepository.saveEvent(typingEventApi, ChatEventStatus.localOnly)
    }

    private fun removeTypingEvent() {
        chatEventRepository.deleteEvent("HELP_BOT_IS_TYPING_EVENT_ID")
    }

    /**
     * A stored typing event stays while typing goes on and is deleted when it stops.
     */
    fun setTyping(shouldSend: Boolean) {
        // The hasEvent check skips saving while the event already exists, so setTyping(true) twice
        // saves once, while setTyping(false) deletes by id even when nothing is stored.
        if (shouldSend && chatEventRepository.hasEvent("HELP_BOT_IS_TYPING_EVENT_ID").not()) {
            sendTypingEvent()
        } else if (!shouldSend) {
            removeTypingEvent()
        }
    }
}
