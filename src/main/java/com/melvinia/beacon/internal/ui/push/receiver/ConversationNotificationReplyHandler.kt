/*
 * Turns a reply typed into a conversation notification into a sent reply: canHandle checks the
 * intent action, then handle reads the conversation id and the text and sends them on a background
 * coroutine.
 */
package com.melvinia.beacon.internal.ui.push.receiver

import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.common.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.internal.ui.domain.conversation.reply.ReplySender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.inject

/**
 * Sends the text typed into a conversation notification as a reply to that conversation, through
 * the reply screen's own sender, and then dismisses the notification.
 */
internal class ConversationNotificationReplyHandler : KoinAccessor {

    /**
     * Resolved lazily from Koin through KoinAccessor on first use, so Koin must be started before
     * handle runs.
     */
    private val replySender: ReplySender by inject()

    fun canHandle(action: String?): Boolean = action == "com.melvinia.beacon.ACTION_REPLY"

    fun handle(context: Context, intent: Intent) {
        // With no conversation id, or no RemoteInput text under the reply key, handle returns at
        // once and nothing is sent or dismissed.
        val conversationId = intent.getStringExtra("com.melvinia.beacon.EXTRA_CONVERSATION_ID") ?: return
        val message = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("com.melvinia.beacon.NOTIFICATION_KEY_REPLY")?.toString() ?: return
        // Sends with no attachments; the notification is dismissed only after sendReply returns,
        // and stays up if it throws.
        GlobalScope.launch(Dispatchers.IO) {
            replySender.sendReply(conversationId, message, emptyList())
            MarkAsReadReceiver.dismissNotification(context, intent)
        }
    }
}
