/*
 * Registers the chat push dependencies with Koin so that each constructor argument is resolved by
 * type through get(). The parser, the displayer and the three push handlers are factories, so
 * every lookup builds a fresh instance. AndroidNotifications and ChatActivityMonitor are
 * singletons built as soon as Koin starts. ChatPushService is a lazy singleton that receives the
 * reply, inactivity and ended handlers.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.notification.ChatPushService
import com.melvinia.beacon.notification.NotificationParser
import com.melvinia.beacon.chat.push.handler.ChatEndedPushHandler
import com.melvinia.beacon.chat.push.handler.ChatInactivityPushHandler
import com.melvinia.beacon.chat.push.handler.ChatReplyPushHandler
import com.melvinia.beacon.notification.AndroidNotifications
import com.melvinia.beacon.chat.notification.display.ChatNotificationDisplayer
import com.melvinia.beacon.notification.NotificationBuilder
import com.melvinia.beacon.chat.notification.display.ChatActivityMonitor
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val chatPushModule = module {
    factory { NotificationParser() }
    factory { ChatNotificationDisplayer(get(), get<NotificationBuilder>(), get(), get()) }
    // Built eagerly at Koin start-up, even if nothing has asked for it yet, and every later get()
    // returns this same instance.
    single(createdAtStart = true) { AndroidNotifications(get(), get()) }
    // Created at start, so it sees the chat screen resume before the first push arrives.
    single(createdAtStart = true) { ChatActivityMonitor(androidApplication()) }
    factory {
        ChatReplyPushHandler(
            get<ChatNotificationDisplayer>(),
            get(),
            get(),
            get()
        )
    }
    factory { ChatInactivityPushHandler(get(), get(), get()) }
    factory {
        ChatEndedPushHandler(
            get(),
            get(),
            get(),
            get()
        )
    }
    // The handlers are factories, but this singleton builds its own handler instances once, on
    // first lookup, and keeps them.
    single {
        ChatPushService(
            get(),
            get<ChatReplyPushHandler>(),
            get<ChatInactivityPushHandler>(),
            get<ChatEndedPushHandler>()
        )
    }
}
