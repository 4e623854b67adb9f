/*
 * Runs ChatApiClient over two reflection proxies. The ChatApiService proxy records each call's
 * arguments and returns whatever `answer` currently holds. The ChatStore proxy hands out a fixed
 * token and chat id. Each test sets `answer`, calls getEventsCount, and checks the returned count,
 * the recorded arguments, or the thrown ChatApiException.
 */
package com.melvinia.beacon.internal.chat.api

import org.robolectric.RuntimeEnvironment
import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.internal.chat.model.ChatCountResponse
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.ui.common.AttachmentFiles
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.UriPermissions
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ChatApiClientTest {

    private val context = RuntimeEnvironment.getApplication()
    private val datastore = BeaconPreferences(context)
    private var answer: Response<*> = Response.success(null)
    private val calls = mutableListOf<List<Any?>>()

    private val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChatApiService::class.java)) { _, _, args ->
        calls += args.dropLast(1)
        // The Response is returned as is, so the client's own success and error handling decides
        // the outcome.
        answer
    } as ChatApiService

    /**
     * Every ChatStore method other than these two returns null.
     */
    private val chatStore = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChatStore::class.java)) { _, method, _ ->
        when (method.name) {
            "getChatToken" -> "chat-token"
            "getChatId" -> "chat-1"
            else -> null
        }
    } as ChatStore

    private val client = ChatApiClient(
        datastore, service, chatStore,
        AttachmentManager(AttachmentFiles(context, UriPermissions(context)), BeaconStrings(context, datastore))
    )

    /**
     * Sets an error response and captures what getEventsCount throws. If the call returns
     * normally, exceptionOrNull is null, the cast throws, and the test fails.
     */
    private fun failure(code: Int, body: String): ChatApiException {
        answer = Response.error<Any>(code, ResponseBody.create(MediaType.parse("application/json"), body))
        return runCatching { runBlocking { client.getEventsCount() } }.exceptionOrNull() as ChatApiException
    }

    @Test
    fun `the chat's token and id go with each call and its count is read by chat id`() {
        // The count map also holds another chat, so 7 is returned only if the client looks up its
        // own chat id, "chat-1".
        answer = Response.success(ChatCountResponse(mapOf("chat-1" to 7L, "other" to 1L)))
        assertEquals(7L, runBlocking { client.getEventsCount() })
        // The token goes out with a "Bearer " prefix, followed by the chat id from the store.
        assertEquals(listOf("Bearer chat-token", "chat-1"), calls.last())
    }

    @Test
    fun `a 401 reads as unauthorized and a 404 as a chat that is gone, with or without an error body`() {
        assertTrue(failure(401, """{"status":401,"message":"Token expired"}""").isUnauthorized())
        // A 404 with an empty body still reads as not found, through the fallback to the HTTP
        // code.
        assertTrue(failure(404, "").isNotFound())
        assertEquals(false, failure(500, """{"status":500,"message":"Down"}""").isNotFound())
    }
}
