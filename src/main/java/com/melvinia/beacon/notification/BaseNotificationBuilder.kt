/*
 * Builds the shared base of Beacon notifications: brand colour, icon, HTML-rendered title and
 * body, default sound, auto-cancel and a one-shot tap intent. Subclasses add actions and message
 * appending on top. person supplies the default sender name that the messaging styles use.
 */
package com.melvinia.beacon.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.fromHtml
import com.melvinia.beacon.internal.ui.extensions.fromHtmlCompact
import com.melvinia.beacon.ui.R

internal abstract class BaseNotificationBuilder(
    internal val context: Context,
    private val beaconColours: BeaconColours,
    internal val stringResolver: BeaconStrings
) : NotificationBuilder {

    /**
     * Built once per builder instance, from the default users' name string.
     */
    override val person = Person.Builder()
        .setName(stringResolver.getNotificationDefaultUsersName())
        .build()

    override fun buildNotification(
        title: String,
        body: String,
        onPressLaunchActivityIntent: Intent,
        channelId: String
    ): NotificationCompat.Builder {
        // A request code of its own keeps each notification's intent and extras apart.
        // FLAG_ONE_SHOT lets the intent fire only once.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            onPressLaunchActivityIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val color = beaconColours.primaryColor

        // The title uses the compact HTML rendering and the body the full one. setAutoCancel
        // removes the notification once it is tapped.
        return NotificationCompat
            .Builder(context, channelId)
            .setColor(color)
            .setSmallIcon(R.drawable.hs_beacon_ic_notification)
            .setContentTitle(title.fromHtmlCompact())
            .setContentText(body.fromHtml())
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
    }
}
