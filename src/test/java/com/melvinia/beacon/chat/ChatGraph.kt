/*
 * Wires the chat's repositories, state manager, help bot, error handler and realtime handler the
 * way the app's modules do, but over one in-memory Room database and a caller-given data source
 * and API client. Tests push events into `realtime` and then read the results back from the same
 * `events`, `chatState`, `chatStore` and `db`, because every part shares those instances. Each
 * property initializer uses properties declared above it, so their order matters: moving one above
 * something it reads breaks construction.
 */
package com.melvinia.beacon.chat

import androidx.room.Room
import com.melvinia.beacon.internal.chat.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.chat.realtime.RealtimeEventParser
import com.melvinia.beacon.chat.events.ChatCacheRepository
import com.melvinia.beacon.chat.events.ChatSyncRepository
import com.melvinia.beacon.chat.events.MissedEventsRefresher
import com.melvinia.beacon.chat.repository.ChatEventRepository
import com.melvinia.beacon.chat.repository.ChatPreferences
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.chat.repository.UserRepository
import com.melvinia.beacon.chat.repository.UuidChatIdGenerator
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.common.HelpBotMessenger
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.chat.domain.chat.usecases.RefreshEventsUseCase
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import org.robolectric.RuntimeEnvironment

/** The chat's data classes joined as the chat modules join them, on an in-memory database. */
internal class ChatGraph(val dataSource: ChatDataSource, apiClient: ApiClient) {
    val context = RuntimeEnvironment.getApplication()
    /**
     * allowMainThreadQueries lets tests call DAOs such as getFullEvent directly on the test
     * thread; without it Room refuses queries on the main thread.
     */
    val db = Room.inMemoryDatabaseBuilder(context, ChatDatabase::class.java).allowMainThreadQueries().build()
    /**
     * One ChatPreferences is shared by the event repository, the chat repository and the state
     * manager, so chat ids and state that one writes are seen by the others; clearing it wipes the
     * stored data for all of them.
     */
    val chatStore = ChatPreferences(context)
    val mapper = Mapper()
    val users = UserRepository(db.userDao(), mapper)
    /**
     * The event repository reads authors through `users`, the same instance the chat repository
     * gets, so both see the same users table.
     */
    val events = ChatEventRepository(dataSource, chatStore, db.eventDao(), db.attachmentDao(), db.unfurledMediaDao(), users, mapper)
    val chatRepository = ChatRepository(UuidChatIdGenerator(), apiClient, dataSource, chatStore, db.envelopeDao(), users, mapper)
    val chatState = ChatStateManager(chatStore)
    val helpBot = HelpBotMessenger(events, BeaconStrings(context, BeaconPreferences(context)), UuidChatIdGenerator())
    /**
     * Errors are routed to the same state manager and help bot the realtime handler uses.
     */
    val errors = ChatErrorHandler(chatState, helpBot)
    /**
     * The missed-events refresher inside gets its own RefreshEventsUseCase, which is still built
     * on the shared chat repository, event repository and error handler.
     */
    val realtime = RealtimeEventHandler(
        RealtimeEventParser(), ChatSyncRepository(events, dataSource), ChatCacheRepository(events), chatRepository, chatState,
        events, helpBot, mapper, errors, MissedEventsRefresher(dataSource, events, RefreshEventsUseCase(chatRepository, events, errors))
    )
}
