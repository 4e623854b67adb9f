package com.melvinia.beacon.chat.notification.display

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.bumptech.glide.Glide
import com.melvinia.beacon.notification.AndroidNotifications
import com.melvinia.beacon.notification.NotificationBuilder
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatEndedNotification
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatInactivityNotification
import com.melvinia.beacon.internal.chat.model.ChatNotifications.BeaconChatReplyNotification
import com.melvinia.beacon.internal.chat.push.reciever.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.fromHtml
import timber.log.Timber
import kotlin.math.absoluteValue

/**
 * Creates a new chat notification or updates an existing one.
 * This uses the support compat notification classes when creating notifications.
 */
internal class ChatNotificationDisplayer(
    private val context: Context,
    private val notificationHelper: NotificationBuilder,
    private val stringResolver: BeaconStrings,
    private val androidNotifications: AndroidNotifications
) {

    /**
     * Download the agent's photo if present.
     */
    private fun downloadAvatar(url: String): Bitmap? {
        return try {
            val futureTarget = Glide.with(context)
                .asBitmap()
                .load(url)
                .submit()
            // Blocks the calling thread until the download finishes, so this must not run on the
            // main thread. The target is cleared only after a successful get, so the bitmap is
            // read before Glide can recycle it.
            futureTarget.get().also {
                Glide.with(context).clear(futureTarget)
            }
        } catch (e: Throwable) {
            Timber.e(e, "Error downloading agent avatar $url")
            null
        }
    }

    private fun createNotificationBuilder(
        title: String,
        body: String
    ): NotificationCompat.Builder {
        val intent = ChatActivity.createIntent(context)
        val channel = stringResolver.getChatNotificationChannelId()
        return notificationHelper.buildNotification(title, body, intent, channel)
    }

    private fun addReplyAction(
        notificationId: Int,
        builder: NotificationCompat.Builder
    ) {
        val intent = Intent(context, ChatNotificationReplyReceiver::class.java)
            .apply {
                action = "com.melvinia.beacon.ACTION_CHAT_REPLY"
                putExtra("android.intent.extra.NOTIFICATION_ID", notificationId)
            }

        notificationHelper.addReplyAction(intent, builder)
    }

    private fun showReplyNotification(
        notificationId: Int,
        notification: BeaconChatReplyNotification
    ) {
        val title = notification.title ?: stringResolver.getAgentRepliedDefaultTitle()
        val builder = createNotificationBuilder(title, notification.body)

        val person = buildAgentPerson(notification.agentName, notification.agentPhotoUrl)
        // setBuilder attaches the style to the builder as a side effect; the style object itself
        // is not kept.
        NotificationCompat.MessagingStyle(notificationHelper.person)
            .addMessage(
                notification.body.fromHtml(),
                System.currentTimeMillis(),
                person
            )
            .setBuilder(builder)

        // Shared actions go on before the chat reply action, so the reply action is appended last.
        notificationHelper.addActions(notificationId, builder)

        // Chat-specific stuff. Allow the user to reply by bringing up the notification and typing
        // a message in the reply box.
        addReplyAction(notificationId, builder)

        val replyNotification = builder.build()
        androidNotifications.show(notificationId, replyNotification)
    }

    private fun updateOrShowReplyNotification(
        notification: Notification,
        notificationId: Int,
        chatReplyNotification: BeaconChatReplyNotification
    ) {
        val message = chatReplyNotification.body
        val agentName = chatReplyNotification.agentName ?: stringResolver.getDefaultAgentName()
        // Try to update an existing notification. However, if we cannot update the
        // existing notification, then re-create it.
        val replaced = notificationHelper.appendMessage(notification, notificationId, message, agentName)
        if (!replaced) {
            showReplyNotification(notificationId, chatReplyNotification)
        }
    }

    /**
     * The same chat id always maps to the same notification id, so later pushes for a chat replace
     * or extend its existing notification. absoluteValue keeps it non-negative, but Int.MIN_VALUE
     * stays negative and two chats can share an id.
     */
    private fun toNotificationId(chatId: String) = chatId.hashCode().absoluteValue

    private fun buildAgentPerson(name: String?, photoUrl: String?): Person {
        return Person.Builder()
            .setName(name ?: stringResolver.getDefaultAgentName())
            .also { personBuilder ->
                if (photoUrl != null) {
                    // Runs synchronously inside notification building, so a slow avatar download
                    // delays the reply notification.
                    val bitmap = downloadAvatar(photoUrl)
                    if (bitmap != null) {
                        personBuilder.setIcon(IconCompat.createWithBitmap(bitmap))
                    }
                }
            }
            .build()
    }

    /**
     * Show the Chat Ended notification, only when a notification for the chat is already active.
     */
    fun showChatEndedNotification(chatEndedNotification: BeaconChatEndedNotification) {
        val notificationId = toNotificationId(chatEndedNotification.chatId)

        // If we didn't have a previous notification active, then we do not
        // need to display a "chat ended" notification.
        androidNotifications.getActiveNotification(notificationId) ?: return

        createNotificationBuilder(
            stringResolver.getChatEndedTitle(),
            chatEndedNotification.body
        ).let {
            // Request code 0 with FLAG_ONE_SHOT means the intent can be used only once; Android 12
            // and above also require a mutability flag.
            it.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    BeaconConversationsActivity.createIntent(context),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // This will suppress the alert the 2nd time this notification is
            // shown.
            it.setOnlyAlertOnce(true)

            val notification = it.build()
            androidNotifications.show(notificationId, notification)
        }
    }

    /**
     * Show the inactivity reminder notification.
     */
    fun showChatInactivityNotification(inactivityNotification: BeaconChatInactivityNotification) {
        // Shares its id with the chat's reply notification, so the reminder replaces any reply
        // shown for the same chat.
        val notificationId = toNotificationId(inactivityNotification.chatId)
        val title = stringResolver.getInactivityTitle()
        createNotificationBuilder(title, inactivityNotification.body)
            .build()
            .let {
                androidNotifications.show(notificationId, it)
            }
    }

    /**
     * Show a notification for a new agent reply.
     */
    fun showChatReplyNotification(chatReplyNotification: BeaconChatReplyNotification) {
        val notificationId = toNotificationId(chatReplyNotification.chatId)
        // An active notification for this chat is extended with the new message; otherwise a fresh
        // one is posted.
        val activeNotification = androidNotifications.getActiveNotification(notificationId)
        if (activeNotification != null) {
            updateOrShowReplyNotification(activeNotification, notificationId, chatReplyNotification)
        } else {
            showReplyNotification(notificationId, chatReplyNotification)
        }
    }

    companion object {
        /**
         * Exposed only through getReplyNotificationKey, which returns this fixed string.
         */
        private val notificationKeyReply = "com.melvinia.beacon.NOTIFICATION_KEY_REPLY"
        fun getReplyNotificationKey(): String {
            return notificationKeyReply
        }
    }
}
