/*
 * Contract for building Beacon notifications. It covers a base builder made from title, body, tap
 * intent and channel, optional mark-as-read and reply actions, and appending a message to a
 * notification already posted.
 */
package com.melvinia.beacon.notification

import android.app.Notification
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

internal interface NotificationBuilder {
    val person: Person

    fun buildNotification(
        title: String,
        body: String,
        onPressLaunchActivityIntent: Intent,
        channelId: String
    ): NotificationCompat.Builder

    /**
     * Adds actions to the notification identified by [id] so it can be
     * canceled when the value is read
     */
    fun addActions(
        id: Int,
        builder: NotificationCompat.Builder
    )

    fun addReplyAction(
        messageReplyIntent: Intent,
        builder: NotificationCompat.Builder
    )

    /**
     * Limited to API 24 and up, where the platform messaging classes used by
     * MessagingNotificationBuilder exist. Returns whether the active notification was updated.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    fun appendMessage(
        activeNotification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean
}
