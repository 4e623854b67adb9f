/*
 * Registers the chat and general notification channels with the system NotificationManager, both
 * at default importance, taking their ids and names from BeaconStrings. A channel is created only
 * when no existing channel has its id.
 */
package com.melvinia.beacon.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import com.melvinia.beacon.internal.ui.common.BeaconStrings

internal class NotificationChannels(
    private val notificationManager: NotificationManager,
    private val stringResolver: BeaconStrings
) : NotificationChannelCreator {

    private fun createChannelIfMissing(channel: NotificationChannel) {
        val channels = notificationManager.notificationChannels.map { it?.id }
        // Only creates a channel whose id is absent, so calling createChannels again leaves existing
        // channels untouched.
        if (!channels.contains(channel.id)) {
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun createChannels() {
        // The two string arguments are taken by NotificationChannel as the channel id and then its
        // user-visible name.
        createChannelIfMissing(
            NotificationChannel(
                stringResolver.getChatChannelId(),
                stringResolver.getChatNotificationChannelId(),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        createChannelIfMissing(
            NotificationChannel(
                stringResolver.getNotificationChannelId(),
                stringResolver.getNotificationChannelName(),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }
}
