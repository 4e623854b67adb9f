package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.internal.chat.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.chat.realtime.RealtimeConnection
import com.melvinia.beacon.internal.chat.realtime.RealtimeEventParser
import com.melvinia.beacon.internal.chat.realtime.pusher.PusherService
import com.melvinia.beacon.internal.chat.realtime.pusher.PresenceChannelListener
import com.melvinia.beacon.internal.chat.realtime.pusher.PrivateChannelListener
import com.melvinia.beacon.internal.chat.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.chat.events.RealtimeAuthUseCase
import com.melvinia.beacon.chat.events.MissedEventsRefresher
import com.melvinia.beacon.ui.BuildConfig
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import org.koin.core.qualifier.named
import org.koin.dsl.module

const val PUSHER_AUTHORIZER = "PUSHER_AUTHORIZER"

val chatRealtime = module {
    factory { RealtimeAuthUseCase(get()) }
    factory { MissedEventsRefresher(get(), get(), get()) }
    factory { RealtimeEventParser() }
    // Single because the handler is built once from ten injected values and shared by everything
    // that resolves it.
    single {
        RealtimeEventHandler(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    factory { PresenceChannelListener(get()) }
    factory { PrivateChannelListener(get()) }
    single(named(PUSHER_AUTHORIZER)) { PusherAuthorizer(get()) }
    single { RealtimeConnection(get(), get()) }
    // Resolves the authorizer by the PUSHER_AUTHORIZER qualifier, so the options and
    // PusherService both get the one named singleton rather than separate instances.
    single { createPusherOptions(get(qualifier = named(PUSHER_AUTHORIZER))) }
    // Single so that every consumer shares one Pusher client and one socket; its options come from
    // the single PusherOptions bound above.
    single { Pusher(BuildConfig.PUSHER_APP_KEY, get()) }
    single {
        PusherService(
            get(),
            get(),
            get(),
            get(),
            get(qualifier = named(PUSHER_AUTHORIZER)),
            get()
        )
    }
}

/**
 * Where the Pusher socket connects: null keeps the cluster's host over TLS, while a host and port
 * give a plain ws:// connection, as to a server on this machine.
 */
var pusherHost: Pair<String, Int>? = null

internal fun createPusherOptions(pusherAuthorizer: PusherAuthorizer): PusherOptions {
    val options = PusherOptions()
    // Turns on encrypted transport for the connection; the authorizer set next signs subscriptions
    // to private and presence channels.
    options.setEncrypted(true)
    options.setAuthorizer(pusherAuthorizer)
    options.setCluster("example-cluster")
    pusherHost?.let { (host, port) -> options.setHost(host).setWsPort(port).setEncrypted(false) }

    return options
}
