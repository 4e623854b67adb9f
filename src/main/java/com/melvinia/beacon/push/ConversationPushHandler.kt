/*
 * Turns a push payload map into a conversation reply notification and hands it to
 * NotificationDisplayer to show.
 */
package com.melvinia.beacon.push

import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.ui.model.BeaconNotification
import com.melvinia.beacon.notification.PushMessageHandler
import com.melvinia.beacon.push.display.NotificationDisplayer
import timber.log.Timber

internal class ConversationPushHandler(
  private val displayer: NotificationDisplayer
) : PushMessageHandler {

  /**
   * Returns true once the notification is shown. Any RuntimeException from parsing or display is
   * logged and returns false; one example is a non-numeric conversation id failing toInt in the
   * displayer.
   */
  override fun handle(data: Map<String, String>): Boolean {
    return try {
      val beaconData = BeaconConversationReplyNotification.from(data)
      displayer.showReplyNotification(beaconData)
      true
    } catch (e: RuntimeException) {
      Timber.i("Cannot process push payload. ${e.message}")
      false
    }
  }

  /*
    Parse incoming push payload to determine if this Beacon push should be handled.
   */
  fun isConversation(data: Map<String, String>): Boolean {
    return BeaconNotification.isConversation(data)
  }
}
