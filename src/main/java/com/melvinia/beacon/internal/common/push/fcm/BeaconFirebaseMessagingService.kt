/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. Each message's data map is logged
 * and then passed to the processor only if it is recognised as a Beacon notification. Refreshed
 * tokens are handed to Beacon.
 */
package com.melvinia.beacon.internal.common.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import timber.log.Timber

class BeaconFirebaseMessagingService : FirebaseMessagingService() {
    lateinit var processor: BeaconPushNotificationsProcessor

    override fun onCreate() {
        super.onCreate()
        // Set in onCreate, which Android runs before delivering messages, so the lateinit
        // processor is ready in onMessageReceived.
        processor = BeaconPushNotificationsProcessor()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val message = remoteMessage.data

        Beacon.logsEnabled()
        Timber.i("Push Payload: ${remoteMessage.data}")

        val isBeaconMessage = BeaconPushNotificationsProcessor.isBeaconNotification(message)
        // Pushes that are not from Beacon are logged but otherwise ignored.
        if (isBeaconMessage) {
            processor.process(applicationContext, message)
        }
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Beacon.setFirebaseCloudMessagingToken(refreshedToken)
    }
}
