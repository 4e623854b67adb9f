package com.melvinia.beacon.internal.ui.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BroadcastReceiver that will handle incoming reply intents.
 *
 * It's smart enough to know:
 * - if it can handle this action
 * - delegate the work to [ConversationNotificationReplyHandler]
 */
internal class ConversationNotificationReplyReceiver : BroadcastReceiver() {

  /**
   * Created on first use, so a broadcast never builds the handler until one arrives.
   */
  private val replyHandler by lazy { ConversationNotificationReplyHandler() }

  override fun onReceive(
    context: Context,
    intent: Intent
  ) {
    // Actions the handler does not accept are ignored.
    if (replyHandler.canHandle(intent.action)) {
      replyHandler.handle(context, intent)
    }
  }
}
