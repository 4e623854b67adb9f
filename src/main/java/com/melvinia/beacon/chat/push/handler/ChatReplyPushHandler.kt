/*
 * Handles an agent-reply push once its chat id matches ChatStore's. A notification is shown only
 * while ChatActivityMonitor reports no foreground, and the event is then loaded into the
 * repository in either case. The storage step suspends and logs its failures instead of throwing.
 */
package com.melvinia.beacon.chat.push.handler

import com.melvinia.beacon.chat.notification.display.ChatNotificationDisplayer
import com.melvinia.beacon.chat.notification.display.ChatActivityMonitor
import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatReplyNotification
import timber.log.Timber

internal class ChatReplyPushHandler(
    private val chatNotificationDisplayer: ChatNotificationDisplayer,
    private val eventRepository: ChatEventRepository,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatDatastore: ChatStore
) {

    private fun handleReplyNotification(notification: BeaconChatReplyNotification) {
        val isChatInForeground = chatActivityMonitor.isInForeground()
        // The chat id was already checked by the caller, so only foreground state is tested here.
        if (isChatInForeground.not()) {
            chatNotificationDisplayer.showChatReplyNotification(notification)
        } else {
            Timber.d("Ignoring push message with eventId: ${notification.eventId} as chat is in foreground")
        }
    }

    private fun isActiveChatId(chatId: String) = chatId == chatDatastore.getChatId()

    suspend fun onAgentReply(notification: BeaconChatReplyNotification) {
        // Pushes are compared against the value from getChatId; anything that does not match is
        // dropped before any notification or storage.
        if (isActiveChatId(notification.chatId)) {
            handleReplyNotification(notification)
            // Runs after the notification step, so a slow or failing fetch cannot delay or stop
            // the notification.
            storePushEvent(notification.eventId)
        } else {
            Timber.d("Ignoring AgentReply push message has it's not for the active chat")
        }
    }

    private suspend fun storePushEvent(eventId: String) {
        // Load the pushed event into the DB unless it is already there.
        try {
            // A repeated push with the same eventId finds the event already stored and skips the
            // fetch.
            if (eventRepository.hasEvent(eventId).not()) {
                eventRepository.fetchEvent(eventId)
            }
        } catch (e: Throwable) {
            Timber.e(e, "Could not add new event $eventId from push to DB")
        }
    }
}
