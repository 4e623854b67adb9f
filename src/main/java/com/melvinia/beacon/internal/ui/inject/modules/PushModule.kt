/*
 * Registers the Koin bindings for push handling, covering how notifications are built, displayed
 * and routed. The system service and the version-dependent builder and channel creator are bound
 * as factories, so each lookup builds a new instance. The token registrar, the conversation
 * handler and the router are singles shared by every consumer. The router holds a conversation
 * handler and a chat handler, and the conversation handler passes display work to
 * NotificationDisplayer, whose dependencies also resolve from these bindings.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.melvinia.beacon.push.ConversationPushHandler
import com.melvinia.beacon.push.display.NotificationDisplayer
import com.melvinia.beacon.notification.NotificationChannelCreator
import com.melvinia.beacon.notification.AndroidNotifications
import com.melvinia.beacon.notification.PushSubscriptionDelegate
import com.melvinia.beacon.notification.PushMessageHandler
import com.melvinia.beacon.notification.MessagingNotificationBuilder
import com.melvinia.beacon.notification.NoOpNotificationChannelCreator
import com.melvinia.beacon.notification.NoOpNotificationBuilder
import com.melvinia.beacon.notification.NotificationBuilder
import com.melvinia.beacon.notification.NotificationChannels
import com.melvinia.beacon.notification.PushMessageRouter
import com.melvinia.beacon.internal.common.push.fcm.PushTokenRegistrar
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val pushModule = module() {

    // As a factory, each lookup fetches the service again from the application context rather than
    // caching it.
    factory<NotificationManager> {
        val context = androidContext()
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    factory<NotificationChannelCreator> {
        createNotificationChannelCreator(
            notificationManager = get(),
            stringResolver = get()
        )
    }

    // AndroidNotifications is the chat push module's single.

    factory<NotificationBuilder> {
        createBeaconNotificationHelper(
            context = androidContext(),
            beaconColours = get(),
            stringResolver = get(),
            androidNotifications = get()
        )
    }

    // Koin resolves the three get() calls by the constructor's parameter types. Each injection
    // gets a new displayer, but ConversationPushHandler is a single, so it keeps the displayer it
    // received the first time it was resolved.
    factory { NotificationDisplayer(androidContext(), get(), get(), get()) }

    single<PushSubscriptionDelegate> { PushTokenRegistrar(apiClient = get(), datastore = get()) }

    single { ConversationPushHandler(displayer = get()) }

    single<PushMessageHandler> {
        // Both handlers are resolved by type when the router is first requested, and the router is
        // then reused for every incoming message.
        PushMessageRouter(
            convoPushMsgHandler = get(),
            chatPushMsgHandler = get()
        )
    }
}

internal fun createBeaconNotificationHelper(
    context: Context,
    beaconColours: BeaconColours,
    stringResolver: BeaconStrings,
    androidNotifications: AndroidNotifications
): NotificationBuilder {
    // On API 24 (N) or higher the messaging builder is used. On API 23, for example, the check
    // fails and the no-op builder is returned, which never receives androidNotifications.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        MessagingNotificationBuilder(context, beaconColours, stringResolver, androidNotifications)
    } else {
        NoOpNotificationBuilder(context, beaconColours, stringResolver)
    }
}

internal fun createNotificationChannelCreator(
    notificationManager: NotificationManager,
    stringResolver: BeaconStrings
): NotificationChannelCreator {
    // Notification channels only exist from Android O onwards
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannels(notificationManager, stringResolver)
    } else {
        // Below API 26 the no-op creator is returned, so the NotificationChannelCreator binding
        // resolves on every API level.
        NoOpNotificationChannelCreator()
    }
}
