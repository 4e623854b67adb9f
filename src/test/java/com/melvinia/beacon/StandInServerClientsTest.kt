/*
 * Runs the SDK's BeaconUiApiClient and ChatApiClient against StandIn.server over HTTP. The tests
 * cover config and agents, search and articles, a conversation with an attachment, and a chat. The
 * fields build a client per test instance from a logged-in BeaconPreferences and an OkHttp client
 * that carries the docs cookie interceptor. The assertions check the values StandIn.server answers
 * with.
 */
package com.melvinia.beacon

import android.net.Uri
import com.melvinia.beacon.attachments.AttachmentFactory
import com.melvinia.beacon.chat.repository.ChatPreferences
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.internal.chat.api.ChatApiService
import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.ui.api.BeaconUiApiClient
import com.melvinia.beacon.internal.ui.api.BeaconUiApiService
import com.melvinia.beacon.internal.ui.common.cookies.SessionCookieParser
import com.melvinia.beacon.internal.ui.common.cookies.SharedPrefsCookieDatastore
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

/**
 * The SDK's own API clients against the stand-in server, one test per part of the API.
 */
@RunWith(RobolectricTestRunner::class)
class StandInServerClientsTest {

    /**
     * pointSdkAtIt runs in the first field initializer, before any service below is created.
     */
    private val server = StandIn.server.also { StandIn.pointSdkAtIt() }
    private val context = RuntimeEnvironment.getApplication()
    private val datastore = BeaconPreferences(context).apply {
        beaconId = "stand-in-beacon"
        login("ada@example.com", "Ada")
    }
    private val cookies = SharedPrefsCookieDatastore(context)
    private val attachments = StandIn.attachments(context, datastore)
    /**
     * The interceptor and SessionCookieParser share the cookies datastore that the article test
     * checks.
     */
    private val okHttp = BeaconOkHttpClientBuilder().withCookieInterceptor(DocsCookieInterceptor(cookies)).build()

    private val client = BeaconUiApiClient(datastore, BeaconUiApiService.createService(okHttp), SessionCookieParser(cookies), attachments)

    @Test
    fun `the beacon's config and agents come from the CDN`() = runBlocking {
        val config = client.fetchBeaconConfig()
        assertEquals("stand-in-beacon", config.id)
        assertTrue(config.docsEnabled && config.messagingEnabled && config.messaging.chatEnabled)
        // Agents come back in the order the server lists them, checked through their initials.
        assertEquals(listOf("DR", "SO", "LP"), client.fetchAgents().map { it.initials })
    }

    @Test
    fun `a search finds articles and an article opens with its links`() = runBlocking {
        assertEquals(listOf("a1", "a2"), client.searchArticles("password", 1).items.map { it.id })
        // linkedArticleIds maps a link URL found in the article to an article id; here a1 holds
        // one link, to a2.
        assertEquals(mapOf("http://docs.stand-in/article/a2" to "a2"), client.fetchArticle("a1").linkedArticleIds)
        assertTrue(cookies.initialized)
        // A missing article surfaces as a retrofit HttpException carrying status 404, not as a
        // null result.
        assertEquals(404, (runCatching { client.fetchArticle("missing") }.exceptionOrNull() as HttpException).code())
    }

    @Test
    fun `a conversation is created with an attachment, then listed and opened`() = runBlocking {
        val file = File(context.cacheDir, "receipt.txt").apply { writeText("paid") }
        // A file URI in the cache directory becomes exactly one attachment, which is uploaded
        // first so that its id can go into the form.
        val attachment = AttachmentFactory(context).createAttachments(listOf(Uri.fromFile(file).toString())).single()
        val attachmentId = client.uploadAttachment(attachment)
        val form = FormFieldValues("Ada", "Refund", "Please refund", "ada@example.com", mutableMapOf(), mutableListOf(attachmentId))
        // The conversation carries one search timeline event and one session attribute; the call
        // gives back the new conversation id.
        val id = client.createConversation(form, emptyList(), listOf(TimelineEvent.Search("refund")), mapOf("plan" to "pro"))

        assertEquals(listOf(id), client.fetchConversations(1).items.map { it.id })
        assertEquals(1, client.fetchConversationsCount())
        val thread = client.fetchConversation(id).threads.single()
        assertEquals("receipt.txt", thread.attachments.single().filename)
        // The attachment downloads by conversation id and attachment id, and gives back the bytes
        // that were uploaded.
        assertEquals("paid", client.downloadThreadAttachment(id, attachmentId).string())
    }

    @Test
    fun `a chat starts, takes a message and gives its events back`() = runBlocking {
        val chatStore = ChatPreferences(context)
        // fetchChatToken must give a non-null token, which is saved in ChatPreferences before
        // ChatApiClient is built on that store.
        chatStore.setChatToken(client.fetchChatToken("Ada")!!)
        val chat = ChatApiClient(datastore, ChatApiService.createService(okHttp), chatStore, attachments)
        val envelope = chat.createChat("chat-1", "Hello", emptyList(), null)
        // The chat id from createChat is stored before addMessage and getChatEvents run.
        chatStore.setChatId(envelope.id)
        chat.addMessage(envelope.id, "m1", "Is anyone there?")

        assertEquals(listOf("private-chat-chat-1", "presence-chat-chat-1"), envelope.pusher)
        assertEquals(listOf("Is anyone there?"), chat.getChatEvents().map { it.body })
        assertEquals(1L, chat.getEventsCount())
    }
}
