/*
 * Tests RealtimeEventHandler in two ways. The first feeds named event payloads straight into a
 * ChatGraph whose data source is a reflection proxy. The second connects a real Pusher client
 * through PusherService to the StandIn server, creates a chat there, and has an agent join and
 * post. Handling may not finish within the call, so each result is polled with `eventually`
 * instead of being read at once. Both tests judge the outcome from what the shared event
 * repository, chat state and database hold afterwards.
 */
package com.melvinia.beacon.chat

import com.melvinia.beacon.internal.chat.realtime.RealtimeConnection
import com.melvinia.beacon.internal.chat.realtime.RealtimeEventParser
import com.melvinia.beacon.internal.chat.realtime.pusher.PusherService
import com.melvinia.beacon.internal.chat.realtime.pusher.PresenceChannelListener
import com.melvinia.beacon.internal.chat.realtime.pusher.PrivateChannelListener
import com.melvinia.beacon.internal.chat.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.chat.events.RealtimeAuthUseCase
import com.melvinia.beacon.chat.events.MissedEventsRefresher
import com.melvinia.beacon.chat.repository.ChatPreferences
import com.melvinia.beacon.internal.chat.api.ChatApiService
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.common.ChatStateManager.EndReason
import com.melvinia.beacon.internal.chat.domain.chat.usecases.RefreshEventsUseCase
import com.melvinia.beacon.internal.chat.inject.modules.createPusherOptions
import com.melvinia.beacon.internal.chat.model.AuthorType
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.RealtimeEventData
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.ui.api.MockBeaconApi
import com.pusher.client.Pusher
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.melvinia.beacon.eventually
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.melvinia.beacon.StandIn
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ChatRealtimeTest {

    /**
     * The agent and the customer users. The proxy below returns the customer as author only for
     * event e8, so messages from both author types go through the handler.
     */
    private val agent = UserApi(11, AuthorType.agent, "Dana Reyes", "DR", null)
    private val customer = UserApi(1001, AuthorType.customer, "Ada", "A", null)

    @Test
    fun `each Pusher event the parser knows changes the chat as it stands for`() {
        // Only getChatEvent is answered, with a message whose id is the one requested. Any other
        // data-source call throws UnsupportedOperationException instead of quietly returning a
        // default.
        val serverEvents = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChatDataSource::class.java)) { _, m, args ->
            when (m.name) {
                "getChatEvent" -> ChatEventApi(id = args[0] as String, type = ChatEventType.message, body = "Hi there", author = if (args[0] == "e8") customer else agent)
                else -> throw UnsupportedOperationException(m.name)
            }
        } as ChatDataSource
        val graph = ChatGraph(serverEvents, MockBeaconApi())

        // A message-added payload carries only the chat id and event id. For hasEvent("e7") to
        // turn true, the handler has to fetch the event through getChatEvent and store it.
        graph.realtime.handleEvent("message-added", """{"data":{"action":"message-added","chatId":"c1","eventId":"e7","timestamp":1}}""")
        assertTrue(eventually({ graph.events.hasEvent("e7") }) { it })
        graph.realtime.handleEvent("message-added", """{"data":{"action":"message-added","chatId":"c1","eventId":"e8","timestamp":1}}""")
        assertTrue("a message not from an agent is kept too", eventually({ graph.events.hasEvent("e8") }) { it })
        // An eventId sent as a JSON array instead of a string makes the parser return
        // ParsingError. This is checked on a fresh parser, so the graph is not touched.
        assertEquals(RealtimeEventData.ParsingError, RealtimeEventParser().parseEvent("message-added", """{"data":{"action":"message-added","chatId":"c1","eventId":["e9"],"timestamp":1}}"""))

        // Unlike the other events, the agent-joined payload is the user object itself, with no
        // `data` wrapper. Handling it moves the chat state to started.
        graph.realtime.handleEvent("client-agent-joined-chat", """{"id":11,"type":"agent","displayName":"Dana Reyes","initials":"DR"}""")
        assertTrue(eventually({ graph.chatState.isStarted() }) { it })

        graph.realtime.handleEvent("chat-ended-inactive", """{"data":{"action":"chat-ended","chatId":"c1","timestamp":2}}""")
        // `eventually` polls until the end reason leaves NOT_FINISHED and then returns it, so the
        // equality check sees the first real reason.
        assertEquals(EndReason.STALE_USER_ACTIVITY, eventually({ graph.chatState.getEndReason() }) { it != EndReason.NOT_FINISHED })

        // The reset is followed by clearing the shared store. The assertion requires the state to
        // read as initial after both steps.
        graph.chatState.resetChat()
        graph.chatStore.clear()
        assertTrue("a reset chat stays initial once its old data is removed", graph.chatState.isInitial())
    }

    @Test
    fun `the chat's Pusher channels bring an agent's message from the stand-in`() {
        val server = StandIn.server
        run {
            val context = org.robolectric.RuntimeEnvironment.getApplication()
            // The datastore gets a beacon id and a logged-in user, so `beaconUser` is set when
            // createChat needs it below.
            val datastore = BeaconPreferences(context).apply { beaconId = "stand-in-beacon"; login("ada@example.com", "Ada") }
            val beacon = StandIn.client(context, datastore)
            // The chat API client runs over real HTTP to the StandIn server, and `beacon` serves
            // as the graph's ApiClient.
            val graph = ChatGraph(ChatApiClient(datastore, ChatApiService.createService(StandIn.http), ChatPreferences(context), StandIn.attachments(context, datastore)), beacon)
            // The created chat carries the names of its private and presence channels, which are
            // used below to count subscribers.
            val chat = runBlocking { graph.chatRepository.createChat("Hello", datastore.beaconUser, emptyList(), null) }

            // One authorizer is used both in the Pusher options and by PusherService, so channel
            // auth goes through the chat's data source.
            val authorizer = PusherAuthorizer(RealtimeAuthUseCase(graph.dataSource))
            val refresher = MissedEventsRefresher(graph.dataSource, graph.events, RefreshEventsUseCase(graph.chatRepository, graph.events, graph.errors))
            // Both channel listeners forward to the graph's realtime handler. RealtimeConnection
            // gets the refresher and the chat state, for use when the connection changes.
            val pusher = PusherService(
                Pusher(StandInServer.PUSHER_KEY, createPusherOptions(authorizer)), graph.chatRepository,
                PrivateChannelListener(graph.realtime), PresenceChannelListener(graph.realtime), authorizer, RealtimeConnection(refresher, graph.chatState)
            )
            runBlocking { pusher.connect() }
            // The subscribers on both channels are summed and polled until the sum is 2, then
            // divided by 2. One subscriber on each channel gives 1+1=2, and 2/2=1 passes. If the
            // sum never reaches 2, the last value is, say, 1, and integer division gives 0, so the
            // assertion fails.
            assertEquals(1, eventually({ server.pusher.subscribers(chat.pusherPrivate) + server.pusher.subscribers(chat.pusherPresence) }) { it == 2 } / 2)

            // The agent joins before posting. Each StandIn.agent call returns the response body as
            // a string.
            StandIn.agent("/agent/chats/${chat.id}/join", "")
            val sent = StandIn.agent("/agent/chats/${chat.id}/messages", """{"body":"Hi Ada, Dana here"}""")
            // The event id is the first `"id":"..."` value in the reply. The `!!` fails the test
            // if the reply has no such field.
            val eventId = Regex("\"id\":\"([^\"]+)\"").find(sent)!!.groupValues[1]

            assertTrue(eventually({ graph.events.hasEvent(eventId) }) { it })
            // Besides existing, the stored event must carry the exact body the agent sent.
            assertEquals("Hi Ada, Dana here", graph.db.eventDao().getFullEvent(eventId).event.body)
            assertTrue(graph.chatState.isStarted())
            // Disconnecting ends the client's connection before the test returns.
            pusher.disconnect()
        }
    }
}
