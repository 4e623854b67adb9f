/*
 * Models chat push notifications as a sealed hierarchy, and each variant's companion from() builds
 * it from a string key/value payload. Required keys are read with getValue, so a payload missing
 * one throws NoSuchElementException, while optional keys come out as null. Shared key constants
 * live on the outer companion, and the action, title and body keys are inline literals.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.model.BeaconNotification

internal sealed class ChatNotifications : BeaconNotification {
    data class BeaconChatReplyNotification(
        val action: String,
        val chatId: String,
        val eventId: String,
        val title: String?,
        val body: String,
        val agentName: String?,
        val agentPhotoUrl: String?
    ) :
        ChatNotifications() {
        companion object {
            /**
             * Needs action, chatId, eventId and body; title and both agent fields may be absent
             * and then stay null.
             */
            fun from(data: Map<String, String>): BeaconChatReplyNotification =
                BeaconChatReplyNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue(KEY_CHAT_ID),
                    eventId = data.getValue(KEY_EVENT_ID),
                    title = data["twi_title"],
                    body = data.getValue("twi_body"),
                    agentName = data[KEY_AGENT_NAME],
                    agentPhotoUrl = data[KEY_AGENT_PHOTO_URL],
                )
        }
    }

    data class BeaconChatEndedNotification(
        val action: String,
        val chatId: String,
        val body: String
    ) :
        ChatNotifications() {
        companion object {
            /**
             * Reads only action, chatId and body; any other keys in the payload are ignored.
             */
            fun from(data: Map<String, String>): BeaconChatEndedNotification =
                BeaconChatEndedNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue(KEY_CHAT_ID),
                    body = data.getValue("twi_body"),
                )
        }
    }

    data class BeaconChatInactivityNotification(
        val action: String,
        val chatId: String,
        val body: String
    ) :
        ChatNotifications() {
        companion object {
            fun from(data: Map<String, String>): BeaconChatInactivityNotification =
                BeaconChatInactivityNotification(
                    action = data.getValue("twi_action"),
                    chatId = data.getValue(KEY_CHAT_ID),
                    body = data.getValue("twi_body"),
                )
        }
    }

    /**
     * Has no fields, so every unsupported notification is this one shared instance.
     */
    object UnsupportedNotification : ChatNotifications()

    companion object {
        const val KEY_CHAT_ID = "chatId"
        const val KEY_EVENT_ID = "eventId"
        const val KEY_AGENT_NAME = "agentDisplayName"
        const val KEY_AGENT_PHOTO_URL = "agentPhotoUrl"
    }
}
