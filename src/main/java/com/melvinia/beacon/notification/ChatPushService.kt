/*
 * Dispatches a chat push payload: the parser turns the data map into a notification, and its type
 * picks the reply, inactivity or ended handler. handle returns true once a handler has run, and
 * false for any other notification type or when parsing or handling throws a RuntimeException.
 * isChatMessage lets a caller check the payload before handing it over.
 */
package com.melvinia.beacon.notification

import com.melvinia.beacon.chat.push.handler.ChatEndedPushHandler
import com.melvinia.beacon.chat.push.handler.ChatInactivityPushHandler
import com.melvinia.beacon.chat.push.handler.ChatReplyPushHandler
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatEndedNotification
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatInactivityNotification
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatReplyNotification
import com.melvinia.beacon.internal.ui.model.BeaconNotification
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Hands each chat push to its handler; pushes of no known chat action, or missing a required key,
 * are not handled.
 */
internal class ChatPushService(
    private val notificationParser: NotificationParser,
    private val replyHandler: ChatReplyPushHandler,
    private val inactivityHandler: ChatInactivityPushHandler,
    private val endedHandler: ChatEndedPushHandler
) : PushMessageHandler {

    fun isChatMessage(data: Map<String, String>): Boolean = BeaconNotification.isChat(data)

    override fun handle(data: Map<String, String>): Boolean {
        return try {
            // Agent replies go through a suspending handler, so runBlocking blocks the calling
            // thread until that handler finishes.
            when (val notification = notificationParser.parseNotification(data)) {
                is BeaconChatReplyNotification -> runBlocking { replyHandler.onAgentReply(notification) }
                is BeaconChatInactivityNotification -> inactivityHandler.onChatInactivity(notification)
                is BeaconChatEndedNotification -> endedHandler.onChatEnded(notification)
                else -> return false
            }
            true
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught and logged at info level; errors and other
            // throwables still propagate to the caller.
            Timber.i("Cannot process chat push payload. ${e.message}")
            false
        }
    }
}
