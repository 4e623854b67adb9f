/*
 * Reacts to a chat-ended push only when it is for the chat id held by ChatStore and
 * ChatActivityMonitor reports no foreground: it posts the ended notice, then finishes the chat
 * with AGENT_END_CHAT. Any other push is only logged.
 */
package com.melvinia.beacon.chat.push.handler

import com.melvinia.beacon.chat.notification.display.ChatNotificationDisplayer
import com.melvinia.beacon.chat.notification.display.ChatActivityMonitor
import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatEndedNotification
import timber.log.Timber

internal class ChatEndedPushHandler(
    private val chatNotificationDisplayer: ChatNotificationDisplayer,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatState: ChatStateManager,
    private val chatDatastore: ChatStore
) {

    /**
     * Both checks must hold, so a push for another chat, or for the stored chat while it is in the
     * foreground, gives false.
     */
    private fun isChatBackgrounded(chatId: String) =
        chatId == chatDatastore.getChatId() && chatActivityMonitor.isInForeground().not()

    fun onChatEnded(chatEndedNotification: BeaconChatEndedNotification) {
        if (isChatBackgrounded(chatEndedNotification.chatId)) {
            chatNotificationDisplayer.showChatEndedNotification(chatEndedNotification)
            // Runs even when the displayer posts nothing because no notification for this chat was
            // active.
            chatState.finishChat(ChatStateManager.EndReason.AGENT_END_CHAT)
        } else {
            Timber.d("Ignoring ChatEnded push message for chat ${chatEndedNotification.chatId} is in foreground or for different chat")
        }
    }
}
