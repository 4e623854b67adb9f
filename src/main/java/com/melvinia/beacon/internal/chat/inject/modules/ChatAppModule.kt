/*
 * Declares the Koin chat bindings: the state manager and help-bot messenger are singletons, while
 * the mapper and error handler are rebuilt on every request.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.chat.repository.ChatIdGenerator
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.common.HelpBotMessenger
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import org.koin.core.module.Module
import org.koin.dsl.module

val chatApp: Module =
  module {
    // Built on first request; resolution fails if no loaded module declares a ChatStore.
    single { ChatStateManager(get<ChatStore>()) }
    single { HelpBotMessenger(get<ChatEventRepository>(), get<BeaconStrings>(), get<ChatIdGenerator>()) }
    factory { Mapper() }
    // Each handler is a new instance, yet both arguments resolve to the singletons above, so every
    // handler shares one state manager and messenger.
    factory {
      ChatErrorHandler(
        get<ChatStateManager>(),
        get<HelpBotMessenger>(),
      )
    }
  }
