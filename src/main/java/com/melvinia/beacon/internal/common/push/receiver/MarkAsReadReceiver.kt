package com.melvinia.beacon.internal.common.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * The mark-as-read action of a Beacon notification: dismisses the notification the intent names.
 */
internal class MarkAsReadReceiver : BroadcastReceiver() {

    /**
     * The notification to cancel is named by the standard notification id extra. An intent without
     * that extra cancels id -1.
     */
    override fun onReceive(context: Context, intent: Intent) = dismissNotification(context, intent)

    companion object {
        /** Dismisses the notification that [intent] names; the reply handlers call it once a reply is sent. */
        fun dismissNotification(context: Context, intent: Intent) =
            NotificationManagerCompat.from(context).cancel(intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", -1))
    }
}
