/*
 * Tests ChatGraph's event store and attachment repository against its local database, with no
 * network. Events are written with saveEvent and read back three ways: through observeEvents, as
 * the DAO's full event with author, attachments and unfurled media, and through the mapper to UI
 * items. replaceEvent, events waiting for chat creation, and ordering are covered as well.
 */
package com.melvinia.beacon.chat

import com.melvinia.beacon.attachments.remote.ChatAttachmentRepository
import com.melvinia.beacon.chat.state.ChatEvent
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.chat.model.AuthorType
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ThumbnailUrl
import com.melvinia.beacon.internal.chat.model.UnfurledMedia
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.api.MockBeaconApi
import com.melvinia.beacon.internal.ui.common.AttachmentFiles
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.UriPermissions
import kotlinx.coroutines.runBlocking
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.melvinia.beacon.eventually
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatEventRepositoryTest {

    /**
     * A dynamic proxy that throws UnsupportedOperationException naming the method, so any test
     * that reaches the data source fails.
     */
    private val offline = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChatDataSource::class.java)) { _, m, _ ->
        throw UnsupportedOperationException(m.name)
    } as ChatDataSource
    private val graph = ChatGraph(offline, MockBeaconApi())
    /**
     * One agent, id 11 with initials DR, is the author of every message the helper below builds.
     */
    private val agent = UserApi(11, AuthorType.agent, "Dana Reyes", "DR", null)

    private fun message(id: String, body: String) = ChatEventApi(id = id, type = ChatEventType.message, body = body, author = agent)

    @Test
    fun `an event comes back whole, with its author, attachments and unfurled media`() {
        val event = message("e1", "Here is the invoice").copy(
            attachments = listOf(ChatAttachment("a1", "invoice.pdf", "http://files/a1", 2048, "application/pdf", ThumbnailUrl(), null)),
            unfurledMedia = listOf(UnfurledMedia("http://docs/a1", "link", "Billing", "How billing works", "", "text/html", ""))
        )
        graph.events.saveEvent(event, ChatEventStatus.received)

        var observed: List<ChatEventDao.EventFull>? = null
        // observeForever needs no lifecycle owner; eventually idles the main looper until a first
        // list arrives, for ten seconds at most.
        graph.events.observeEvents().observeForever { observed = it }
        // If no list arrives within the wait, observed stays null and the !! throws.
        val full = eventually({ observed }) { it != null }!!.single()

        assertEquals("Here is the invoice", full.event.body)
        assertEquals("Dana Reyes", full.author?.displayName)
        assertEquals(listOf("invoice.pdf"), full.attachments.map { it.name })
        assertEquals(listOf("Billing"), full.unfurledMedia.map { it.title })
        assertTrue(graph.events.hasEvent("e1"))
        // hasEvent is called a second time to show that the first call left the event in place.
        assertTrue("asking for an event keeps it", graph.events.hasEvent("e1"))
    }

    @Test
    fun `an event with no author still comes back and shows its row`() {
        graph.events.saveEvent(ChatEventApi(id = "e2", type = ChatEventType.message, body = "Chat started", author = null), ChatEventStatus.received)

        // getFullEvent reads the row directly, without an observer; mapToUi with two nulls still
        // yields one item holding the body.
        val full = graph.db.eventDao().getFullEvent("e2")
        assertEquals(listOf("Chat started"), graph.mapper.mapToUi(null, null, full).map { (it as ChatEventUi).body })
    }

    @Test
    fun `a download that fails leaves its attachment failed, not downloading`() {
        val invoice = ChatAttachment("a1", "invoice.pdf", "http://files/a1", 2048, "application/pdf", ThumbnailUrl(), null)
        graph.events.saveEvent(message("e1", "").copy(attachments = listOf(invoice)), ChatEventStatus.received)
        // An ApiClient proxy that throws on every call, so the attachment download fails at once.
        val noNetwork = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ApiClient::class.java)) { _, m, _ ->
            throw UnsupportedOperationException(m.name)
        } as ApiClient
        val attachments = AttachmentManager(AttachmentFiles(graph.context, UriPermissions(graph.context)), BeaconStrings(graph.context, BeaconPreferences(graph.context)))
        val repository = ChatAttachmentRepository(noNetwork, graph.db.attachmentDao(), graph.events, attachments)
        // The media item comes from mapping the saved event, so openMedia sees the attachment as
        // the database holds it.
        val media = graph.mapper.mapToUi(null, null, graph.db.eventDao().getFullEvent("e1")).filterIsInstance<ChatMediaUi>().single()

        assertEquals(ChatEvent.AttachmentDownloadFailed, runBlocking { repository.openMedia(media) })
        // The failure is checked in the database: the stored attachment status is Failed, not only
        // the returned event.
        assertEquals(ChatAttachmentStatus.Failed, graph.db.eventDao().getFullEvent("e1").attachments.single().status)
    }

    @Test
    fun `replacing a local event gives its row the server's id and status`() {
        graph.events.saveEvent(message("local-1", "Hello?"), ChatEventStatus.toUpload)
        // The local row local-1 gives way to server-9 with status sent; after that, hasEvent no
        // longer finds the local id.
        graph.events.replaceEvent(message("server-9", "Hello?"), ChatEventStatus.sent, "local-1")

        assertFalse(graph.events.hasEvent("local-1"))
        assertEquals(ChatEventStatus.sent, graph.db.eventDao().getFullEvent("server-9").event.status)
    }

    @Test
    fun `events written before the chat exists wait for it`() {
        graph.events.saveEvent(message("w1", "First question"), ChatEventStatus.waitingChatCreation)
        graph.events.saveEvent(message("r1", "Seen"), ChatEventStatus.received)

        // Only events saved as waitingChatCreation come back; r1, saved as received, is left out.
        assertEquals(listOf("w1"), graph.events.getWaitingChatCreationEvents().map { it.id })
    }

    @Test
    fun `events within one second come back in time order, newest first`() {
        // The timestamps differ only in fractional seconds: 46.5 for c, 46.12 for b and 46 for a,
        // so newest first gives c, b, a.
        listOf("46.12" to "b", "46" to "a", "46.5" to "c").forEach { (seconds, id) ->
            graph.events.saveEvent(message(id, id).copy(createdAt = "2026-12-13T10:00:${seconds}Z"), ChatEventStatus.received)
        }
        var observed: List<ChatEventDao.EventFull>? = null
        graph.events.observeEvents().observeForever { observed = it }

        // Ids are read from the first observed list, so the order comes from the query, not from
        // the saving order b, a, c.
        assertEquals(listOf("c", "b", "a"), eventually({ observed }) { it != null }!!.map { it.event.id })
    }
}
