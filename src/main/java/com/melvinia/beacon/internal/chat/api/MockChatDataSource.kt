/*
 * Serves canned chat data without a network. Envelopes are built in memory, stamped with the
 * current UTC time, with no agent, a fixed customer and two fixed pusher channel names. Single
 * events are read from JSON assets. createChat, getChat, addMessage and endChat first suspend for
 * 1.5 seconds, and endChat alone sets an end time on its envelope.
 */
package com.melvinia.beacon.internal.chat.api

import android.content.res.AssetManager
import com.melvinia.beacon.internal.chat.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.chat.model.AuthorType
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.squareup.moshi.Moshi
import java.io.IOException
import kotlinx.coroutines.delay
import okio.BufferedSource
import okio.Okio
import timber.log.Timber

internal class MockChatDataSource(private val assetManager: AssetManager) : ChatDataSource {

    private val moshi = Moshi.Builder().build()

    override suspend fun createChat(chatId: String, subject: String, events: List<TimelineEvent>, installId: String?): ChatEnvelopeApi {
        Timber.d("Uploading chat with subject: \"$subject\"")
        awaitDelay()
        // loadJson returns null when the asset is missing or cannot be read, and !! then throws a
        // NullPointerException.
        return loadJson("chat_envelope", ChatEnvelopeApi::class.java)!!
    }

    /**
     * Always returns an empty map.
     */
    override suspend fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi> {
        return emptyMap()
    }

    /**
     * The event from the asset keeps all its fields except id, which is replaced by the requested
     * eventId; a missing asset throws through !!.
     */
    override suspend fun getChatEvent(eventId: String) = loadJson("event", ChatEventApi::class.java)!!.copy(id = eventId)

    override suspend fun getChatEvents(): List<ChatEventApi> = emptyList()

    override suspend fun getChat(chatId: String): ChatEnvelopeApi {
        awaitDelay()
        return createEnvelope(chatId)
    }

    override suspend fun uploadAttachment(chatId: String, attachment: ChatAttachment): ChatEventApi {
        TODO("not implemented")
    }

    override suspend fun addMessage(chatId: String, messageId: String, body: String, attachments: List<ChatAttachment>): ChatEnvelopeApi {
        Timber.d("Uploading message: \"$body\"")
        awaitDelay()
        return createEnvelope(chatId)
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        val agent = createAgent()
        // The id is fixed at 1 rather than taken from createAgent(), and "MK" is used only when
        // the agent's initials are null.
        return listOf(BeaconAgent(1, agent.displayName, agent.initials ?: "MK", agent.photo))
    }

    override suspend fun endChat(): ChatEnvelopeApi {
        Timber.d("Ending chat on server")
        awaitDelay()
        // The method gets no chat id, so a fixed one is used, and copy replaces createEnvelope's
        // endedAt with the current time.
        return createEnvelope("FOOBAR").copy(
            endedAt = nowUTCFormattedToApi()
        )
    }

    override suspend fun sendBeaconClosedEvent(): UserApi = UserApi(1, AuthorType.customer, null, null, null)

    override suspend fun getEventsCount(): Long = 10

    private fun createEnvelope(chatId: String) = ChatEnvelopeApi(
        id = chatId,
        createdAt = nowUTCFormattedToApi(),
        updatedAt = nowUTCFormattedToApi(),
        endedAt = "",
        agent = null,
        customer = createCustomer(),
        pusher = listOf("pusher-private-55494", "pusher-presence-55494")
    )

    private fun createCustomer() = UserApi(213, AuthorType.customer, "Boom broom", "PH", "")

    private fun createAgent() = UserApi(
        2,
        AuthorType.agent,
        "foo",
        "SA",
        "https://cdn.example/users/agent.jpg"
    )

    /**
     * Opens json/<name>.json from the assets and decodes it with Moshi. An IOException while
     * opening or reading is swallowed and leaves the result null. A JsonDataException is not
     * caught and reaches the caller. The finally block closes the source whether or not decoding
     * worked, and a failure to close is only printed.
     */
    private fun <T> loadJson(name: String, clazz: Class<T>): T? {
        var result: T? = null
        var source: BufferedSource? = null
        try {
            source = Okio.buffer(Okio.source(assetManager.open("json/$name.json")))
            result = moshi.adapter(clazz).fromJson(source)
        } catch (e: IOException) {
            // no-op
        } finally {
            try {
                source?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * delay suspends without blocking the thread, so a cancelled coroutine stops here with a
     * CancellationException.
     */
    private suspend fun awaitDelay() {
        delay(1500)
    }
}
