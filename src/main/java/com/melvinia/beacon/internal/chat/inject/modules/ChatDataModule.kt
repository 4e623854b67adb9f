/*
 * Registers lazily created Koin singletons for the chat data layer: an ID generator, a
 * preferences-backed store, the Room-style database and its DAOs, a download helper, and three
 * repositories. Each get() is resolved by the parameter type it fills, so the repositories draw
 * their dependencies from these definitions or other loaded modules.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatPreferences
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.chat.repository.ChatIdGenerator
import com.melvinia.beacon.chat.repository.UserRepository
import com.melvinia.beacon.chat.repository.UuidChatIdGenerator
import com.melvinia.beacon.internal.chat.common.media.DownloadHelper
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val chatData =
    module {

        // Bound to the ChatIdGenerator interface, so consumers asking for ChatIdGenerator get this
        // generator; a get() for UuidChatIdGenerator itself would not resolve here.
        single<ChatIdGenerator> { UuidChatIdGenerator() }

        // As with the generator above, only a request for ChatStore resolves to this instance.
        single<ChatStore> { ChatPreferences(androidContext()) }

        single { ChatDatabase.getInstance(androidContext()) }
        // Each DAO line calls getInstance itself rather than resolving the database definition
        // above with get().
        single { ChatDatabase.getInstance(androidContext()).userDao() }
        single { ChatDatabase.getInstance(androidContext()).eventDao() }
        single { ChatDatabase.getInstance(androidContext()).envelopeDao() }
        single { ChatDatabase.getInstance(androidContext()).attachmentDao() }
        single { ChatDatabase.getInstance(androidContext()).unfurledMediaDao() }

        single { DownloadHelper(androidContext()) }

        // Each get() is matched by the constructor parameter's type, so every type needs a
        // registered definition or resolution fails on first use.
        single { UserRepository(get(), get()) }

        single {
            // Seven dependencies are resolved by type, so argument order doesn't matter.
            ChatRepository(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }

        single {
            ChatEventRepository(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
    }
