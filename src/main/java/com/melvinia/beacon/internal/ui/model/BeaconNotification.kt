/*
 * Sorts a notification's string data map by its action value. The thread reply action marks a
 * conversation, and three chat actions mark a chat. A map matching either counts as a beacon
 * notification.
 */
package com.melvinia.beacon.internal.ui.model

internal interface BeaconNotification {

    companion object {
        const val ACTION_AGENT_REPLY_CHAT = "BEACON_CHAT_AGENT_REPLY"
        const val ACTION_AGENT_REPLY_CONVERSATION = "BEACON_THREAD_REPLY"
        const val ACTION_CHAT_INACTIVITY = "BEACON_CHAT_INACTIVITY"
        const val ACTION_CHAT_ENDED = "BEACON_CHAT_ENDED"

        /**
         * Membership here alone decides isChat, and the thread reply action is not in it, so that
         * action counts only as a conversation.
         */
        private val SUPPORTED_CHAT_ACTIONS = setOf(
            ACTION_CHAT_INACTIVITY,
            ACTION_CHAT_ENDED,
            ACTION_AGENT_REPLY_CHAT
        )

        const val KEY_TITLE = "twi_title"
        const val KEY_BODY = "twi_body"
        const val KEY_ACTION = "twi_action"
        const val KEY_CONVERSATION_ID = "conversationId"
        const val KEY_MAILBOX_ID = "mailboxId"

        fun isBeaconNotification(data: Map<String, String>?) = isConversation(data) || isChat(data)

        /**
         * A null map or a missing action gives null, which is not in the set, so the result is
         * false.
         */
        fun isChat(data: Map<String, String>?): Boolean = data?.get(KEY_ACTION) in SUPPORTED_CHAT_ACTIONS

        fun isConversation(data: Map<String, String>?): Boolean =
            data?.get(KEY_ACTION) == ACTION_AGENT_REPLY_CONVERSATION
    }
}
