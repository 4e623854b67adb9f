package com.melvinia.beacon.internal.chat.push.reciever

import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.common.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.chat.notification.display.ChatNotificationDisplayer
import com.melvinia.beacon.internal.chat.domain.chat.usecases.SendChatMessageUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.inject

/**
 * Sends the text typed into a chat notification as a message in the current chat, the way the
 * chat screen sends one, and then dismisses the notification.
 */
internal class ChatNotificationReplyHandler : KoinAccessor {

    private val sendChatMessageUseCase: SendChatMessageUseCase by inject()

    fun canHandle(action: String?): Boolean = action == "com.melvinia.beacon.ACTION_CHAT_REPLY"

    fun handle(context: Context, intent: Intent) {
        // An intent without reply text returns early and leaves the notification shown.
        val message = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(ChatNotificationDisplayer.getReplyNotificationKey())?.toString() ?: return
        // sendMessage handles its own send errors, so the notification is dismissed after it
        // returns even when sending failed.
        GlobalScope.launch(Dispatchers.IO) {
            sendChatMessageUseCase.sendMessage(message)
            MarkAsReadReceiver.dismissNotification(context, intent)
        }
    }
}
