/*
 * Answers a Pusher channel authorization request by calling the chat API and serializing the
 * returned channel's data to JSON with a Moshi adapter. Validation failures, unusable responses
 * and caught errors all yield an empty string instead of throwing.
 */
package com.melvinia.beacon.chat.events

import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelDataApi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import timber.log.Timber

internal class RealtimeAuthUseCase(
    private val chatApiClient: ChatDataSource,
    moshi: Moshi = Moshi.Builder().build()
) {

    private val adapter: JsonAdapter<RealtimeChannelDataApi> = moshi.adapter(RealtimeChannelDataApi::class.java)

    private fun channelDataJson(
        channels: Map<String, RealtimeChannelApi>
    ): String {
        return when {
            // Only the first channel in the map's iteration order is used, and a status other than
            // 200 also gives an empty string.
            channels.isEmpty() -> ""
            else -> channels.values.first().let { channel ->
                when (channel.status) {
                    200 -> adapter.toJson(channel.data)
                    else -> ""
                }
            }
        }
    }

    suspend fun pusherAuth(channelName: String?, socketId: String?): String {
        if (channelName.isNullOrEmpty() || socketId.isNullOrEmpty()) {
            Timber.e("Auth API not called as channelName or socketId cannot be null.")
            return ""
        }

        // Only RuntimeException is caught here, so other exceptions propagate to the caller.
        return try {
            val channels = chatApiClient.pusherAuth(socketId, channelName)
            channelDataJson(channels)
        } catch (exception: RuntimeException) {
            Timber.e(exception, "Error during pusherAuth: ${exception.message}")
            ""
        }
    }
}
