/*
 * Adds mark-as-read and reply actions to Beacon notifications and appends new messages to a
 * notification already posted. appendMessage reads the MessagingStyle out of the posted
 * notification through the support library and rebuilds it as a platform MessagingStyle. It then
 * adds the new message and reposts under the same id via AndroidNotifications. When the posted
 * notification has no messaging style, it returns false so the caller can tell nothing was
 * appended.
 */
package com.melvinia.beacon.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.melvinia.beacon.internal.common.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.fromHtml
import com.melvinia.beacon.ui.R

internal class MessagingNotificationBuilder(
    context: Context,
    beaconColours: BeaconColours,
    stringResolver: BeaconStrings,
    private val androidNotifications: AndroidNotifications
) : BaseNotificationBuilder(context, beaconColours, stringResolver) {

    /**
     * The rebuilt platform style takes person's name as its user name. The conversation title is
     * copied over, and the messages are copied after addMessages trims them.
     */
    @SuppressLint("NewApi")
    private fun extractMessagingStyle(
        notification: Notification
    ): Notification.MessagingStyle? {
        // We use the support library to extract the messaging style
        val messagingStyle =
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
                ?: return null

        return Notification.MessagingStyle(person.name).also { style ->
            style.conversationTitle = messagingStyle.conversationTitle

            val messages = messagingStyle.messages
            addMessages(messages, style)
        }
    }

    @SuppressLint("NewApi")
    private fun addMessages(
        messages: MutableList<NotificationCompat.MessagingStyle.Message>?,
        style: Notification.MessagingStyle
    ) {
        // A null or empty list adds nothing, leaving the style without messages.
        if (messages.isNullOrEmpty()) return

        // Remove the first message when more than 4 are present
        if (messages.size > 4) {
            // At most one message is dropped per call, the oldest at index 0. Example: with 6
            // messages, 5 remain, and appendMessage then adds one more.
            messages.removeAt(0)
        }

        // Each compat message becomes a platform message with the same text, timestamp and sender.
        messages
            .forEach { msg ->
                style.addMessage(
                    Notification.MessagingStyle.Message(
                        msg.text,
                        msg.timestamp,
                        msg.sender
                    )
                )
            }
    }

    /**
     * The notification id serves both as the extra read by MarkAsReadReceiver and as the request
     * code, so each notification gets its own broadcast PendingIntent. FLAG_UPDATE_CURRENT
     * refreshes the extras when an id is reused.
     */
    override fun addActions(id: Int, builder: NotificationCompat.Builder) {
        val messageReceiver = Intent(context, MarkAsReadReceiver::class.java)
        messageReceiver.putExtra("android.intent.extra.NOTIFICATION_ID", id)

        val markAsReadIntent = PendingIntent.getBroadcast(
            context,
            id,
            messageReceiver,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        builder.addAction(
            NotificationCompat.Action.Builder(
                android.R.drawable.ic_notification_clear_all,
                stringResolver.getMarkAsReadActionLabel(),
                markAsReadIntent
            ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).build()
        )
    }

    override fun addReplyAction(messageReplyIntent: Intent, builder: NotificationCompat.Builder) {
        // Key for the string that's delivered in the action's intent.
        val replyLabel = stringResolver.getReplyActionLabel()
        // The same label serves as the input hint and as the action title.
        val remoteInput = RemoteInput.Builder("com.melvinia.beacon.NOTIFICATION_KEY_REPLY")
            .setLabel(replyLabel)
            .build()

        // As for mark-as-read, the notification id as the request code keeps each notification's
        // reply apart. The intent stays mutable so the typed reply can be filled in.
        val replyPendingIntent = PendingIntent.getBroadcast(
            context,
            messageReplyIntent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0),
            messageReplyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Attaching the RemoteInput makes the system offer an inline text field for this action.
        val replyPendAction = NotificationCompat.Action.Builder(
            R.drawable.hs_beacon_notif_action_reply, replyLabel,
            replyPendingIntent
        )
            .addRemoteInput(remoteInput)
            .build()

        builder.addAction(replyPendAction)
    }

    @SuppressLint("NewApi")
    override fun appendMessage(
        activeNotification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean {
        val messagingStyle: Notification.MessagingStyle? =
            extractMessagingStyle(activeNotification)

        return if (messagingStyle != null) {
            // Appending single message to a messaging style
            val builder = Notification.Builder.recoverBuilder(context, activeNotification)

            // The new message is HTML-rendered and stamped with the current time.
            val newMessage = Notification.MessagingStyle.Message(
                message.fromHtml(),
                System.currentTimeMillis(),
                senderName
            )

            messagingStyle.addMessage(newMessage)
            builder.setStyle(messagingStyle)
            // Keeps the updated notification from alerting again when it is reposted.
            builder.setOnlyAlertOnce(true)

            val newNotification = builder.build()

            // Reposting under the same id replaces the visible notification. true is returned even
            // if show skipped posting because notifications are disabled.
            androidNotifications.show(id, newNotification)

            true
        } else {
            // Unable to extract messaging style from notification. Check that the style was previously set.
            false
        }
    }
}
