/*
 * Receives broadcasts and forwards each one to a reply handler, but only when that handler accepts
 * the intent's action.
 */
package com.melvinia.beacon.internal.chat.push.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ChatNotificationReplyReceiver : BroadcastReceiver() {
    /**
     * Built on the first broadcast and then reused for as long as this receiver instance lives.
     */
    private val replyHandler: ChatNotificationReplyHandler by lazy { ChatNotificationReplyHandler() }

    override fun onReceive(context: Context, intent: Intent) {
        if (replyHandler.canHandle(intent.action)) {
            replyHandler.handle(context, intent)
        }
    }
}
