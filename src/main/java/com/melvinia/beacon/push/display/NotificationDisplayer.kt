/*
 * Builds and posts a conversation reply notification: tapping it opens the conversation screen,
 * and an inline reply action targets a broadcast receiver. showReplyNotification creates the
 * builder, adds the reply intent and the other actions, and only then builds and posts the
 * notification.
 */
package com.melvinia.beacon.push.display

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.ui.push.receiver.ConversationNotificationReplyReceiver
import com.melvinia.beacon.notification.AndroidNotifications
import com.melvinia.beacon.notification.NotificationBuilder

internal class NotificationDisplayer(
  private val context: Context,
  private val notificationHelper: NotificationBuilder,
  private val stringResolver: BeaconStrings,
  private val androidNotifications: AndroidNotifications
) {

  private fun addReplyIntent(
    conversationId: String,
    notificationId: Int,
    builder: NotificationCompat.Builder
  ) {
    // The receiver gets the conversation id and the notification id as extras, so a reply can be
    // matched to both.
    val replyIntent =
      Intent(context, ConversationNotificationReplyReceiver::class.java).apply {
        action = "com.melvinia.beacon.ACTION_REPLY"
        putExtra("com.melvinia.beacon.EXTRA_CONVERSATION_ID", conversationId)
        putExtra("android.intent.extra.NOTIFICATION_ID", notificationId)
      }
    notificationHelper.addReplyAction(
      replyIntent, builder
    )
  }

  fun showReplyNotification(notification: BeaconConversationReplyNotification) {
    // The numeric conversation id also serves as the notification id. For example, "123" gives
    // 123, while a non-numeric or out-of-Int-range id throws NumberFormatException.
    val notificationId = notification.conversationId.toInt()
    val channelId = stringResolver.getNotificationChannelId()
    val beaconConversationIntent =
      BeaconConversationActivity.intent(context, notification)

    val builder = notificationHelper.buildNotification(
        notification.title, notification.body,
        beaconConversationIntent, channelId
    )
    addReplyIntent(notification.conversationId, notificationId, builder)

    notificationHelper.addActions(notificationId, builder)
    // build runs last so the reply action and the other actions added to the builder are included.
    androidNotifications.show(notificationId, builder.build())
  }
}
