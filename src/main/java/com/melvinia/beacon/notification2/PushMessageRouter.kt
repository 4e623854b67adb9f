package com.melvinia.beacon.notification2

import com.melvinia.beacon.notification.ChatPushService
import com.melvinia.beacon.push.ConversationPushHandler

internal class PushMessageRouter(
    private val convoPushMsgHandler: ConversationPushHandler,
    private val chatPushMsgHandler: ChatPushService
) : FilterPredicate {

    /**
     * Conversation pushes are checked first, so data that both handlers recognise is judged only
     * by the conversation handler. Data that neither recognises is rejected.
     */
    override fun matches(data: Map<String, String>): Boolean {
        return when {
            convoPushMsgHandler.isConversation(data) ->
                convoPushMsgHandler.matches(data)

            chatPushMsgHandler.isChatMessage(data) ->
                chatPushMsgHandler.matches(data)

            else -> false
        }
    }
}
