/*
 * Wraps NotificationManager with API-level checks. It posts only when the user allows
 * notifications, creates channels just before each post, and can look up a posted notification by
 * id.
 */
package com.melvinia.beacon.notification

import android.app.Notification
import android.app.NotificationManager
import android.os.Build

internal class AndroidNotifications(
    private val notificationManager: NotificationManager,
    private val notificationChannelCreator: NotificationChannelCreator
) {

    private fun notificationsEnabled(): Boolean {
        // Before API 24 there is no way to ask, so notifications count as enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.areNotificationsEnabled()
        } else {
            true
        }
    }

    fun getActiveNotification(id: Int): Notification? {
        // activeNotifications exists from API 23; on older devices nothing can be found, so the
        // result is null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager
                .activeNotifications
                .find { (it.id == id) }
                ?.notification
        } else {
            null
        }
    }

    fun cancelAll() {
        notificationManager.cancelAll()
    }

    fun show(id: Int, notification: Notification) {
        if (notificationsEnabled()) {
            // Channels are created right before notify, so the target channel exists before
            // anything is posted to it.
            notificationChannelCreator.createChannels()
            notificationManager.notify(id, notification)
        }
    }
}
