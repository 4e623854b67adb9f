/*
 * Keeps the shared base build but adds no actions and never appends a message to a posted
 * notification.
 */
package com.melvinia.beacon.notification

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings

internal class NoOpNotificationBuilder(
    context: Context,
    beaconColours: BeaconColours,
    stringResolver: BeaconStrings
) : BaseNotificationBuilder(context, beaconColours, stringResolver) {

    override fun addActions(
        id: Int,
        builder: NotificationCompat.Builder
    ) {
        // No-op
    }

    override fun addReplyAction(
        messageReplyIntent: Intent,
        builder: NotificationCompat.Builder
    ) {
        // No-op
    }

    /**
     * Always false, reporting that the active notification was left unchanged.
     */
    override fun appendMessage(
        activeNotification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean {
        // No-op
        return false
    }
}
