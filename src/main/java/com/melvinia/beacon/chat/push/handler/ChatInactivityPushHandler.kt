/*
 * Shows the inactivity reminder only for a push whose chat id equals the one held by ChatStore
 * while ChatActivityMonitor reports the chat is not in the foreground. Every other push is logged
 * and dropped.
 */
package com.melvinia.beacon.chat.push.handler

import com.melvinia.beacon.chat.notification.display.ChatNotificationDisplayer
import com.melvinia.beacon.chat.notification.display.ChatActivityMonitor
import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatInactivityNotification
import timber.log.Timber

internal class ChatInactivityPushHandler(
    private val chatNotificationDisplayer: ChatNotificationDisplayer,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatDatastore: ChatStore
) {

    private fun isChatBackgrounded(chatId: String) =
        chatId == chatDatastore.getChatId() && chatActivityMonitor.isInForeground().not()

    fun onChatInactivity(inactivityNotification: BeaconChatInactivityNotification) {
        if (isChatBackgrounded(inactivityNotification.chatId)) {
            // No chat state changes here, unlike the ended handler, and the displayer posts the
            // reminder whether or not a notification for the chat is already active.
            chatNotificationDisplayer.showChatInactivityNotification(inactivityNotification)
        } else {
            Timber.d("Ignoring ChatInactivity push message for chat ${inactivityNotification.chatId} is in foreground or for different chat")
        }
    }
}
