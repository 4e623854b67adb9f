/*
 * Turns a push message's key-value data into a chat notification, choosing the type from the
 * twi_action entry and passing the whole map to that type's factory.
 */
package com.melvinia.beacon.notification

import com.melvinia.beacon.internal.chat.model.ChatNotifications
import com.melvinia.beacon.internal.ui.model.BeaconNotification

internal class NotificationParser {

    fun parseNotification(data: Map<String, String>): BeaconNotification {
        // A missing twi_action key or any unlisted value falls through to UnsupportedNotification
        // instead of failing.
        return when (data["twi_action"]) {
            "BEACON_CHAT_AGENT_REPLY" -> ChatNotifications.BeaconChatReplyNotification.from(data)
            "BEACON_CHAT_ENDED" -> ChatNotifications.BeaconChatEndedNotification.from(data)
            "BEACON_CHAT_INACTIVITY" -> ChatNotifications.BeaconChatInactivityNotification.from(data)
            else -> ChatNotifications.UnsupportedNotification
        }
    }
}
