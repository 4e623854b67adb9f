/*
 * Sends a push payload to the conversation handler if it recognises it, otherwise to the chat
 * handler, and returns false when neither claims it.
 */
package com.melvinia.beacon.notification

import com.melvinia.beacon.push.ConversationPushHandler

internal class PushMessageRouter(
    private val convoPushMsgHandler: ConversationPushHandler,
    private val chatPushMsgHandler: ChatPushService
) : PushMessageHandler {

    override fun handle(data: Map<String, String>): Boolean {
        // Order matters: a payload that both handlers accept goes to conversations only.
        return when {
            convoPushMsgHandler.isConversation(data) ->
                convoPushMsgHandler.handle(data)

            chatPushMsgHandler.isChatMessage(data) ->
                chatPushMsgHandler.handle(data)

            else -> false
        }
    }
}
