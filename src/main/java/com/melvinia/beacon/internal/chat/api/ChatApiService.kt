/*
 * Declares the chat backend's HTTP endpoints as suspend Retrofit calls and builds the object that
 * implements them. createService reads the mutable baseUrl when it runs, so the URL must be set
 * before the service is built; a service created earlier keeps the old URL. Each call returns the
 * raw Response, so the caller must check the status itself, and on failure
 * ApiErrorMapper.parseError can turn that Response into an ErrorApi.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.AddMessageBody
import com.melvinia.beacon.internal.chat.model.AgentsApi
import com.melvinia.beacon.internal.chat.model.ChatCountResponse
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventsResponseApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.StartChatBody
import com.melvinia.beacon.internal.chat.model.UserApi
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit contract for the chat API; every call takes the auth header explicitly, so callers must
 * supply a fresh value per request. Responses come whole, so an error body can be read.
 */
internal interface ChatApiService {

    @GET("v1/chats/{chatId}")
    suspend fun getChat(
        @Header("Authorization") authHeader: String,
        @Path("chatId") chatId: String
    ): Response<ChatEnvelopeApi>

    /**
     * The body is a prebuilt RequestBody, so the caller sets its format and content type; the
     * Moshi converter decodes only the reply.
     */
    @POST("v1/pusher/auth")
    suspend fun pusherAuth(
        @Header("Authorization") authHeader: String,
        @Body body: RequestBody
    ): Response<Map<String, RealtimeChannelApi>>

    @GET("v1/chats/{chatId}/events/{eventId}")
    suspend fun getChatEvent(
        @Header("Authorization") authHeader: String,
        @Path("chatId") chatId: String,
        @Path("eventId") eventId: String
    ): Response<ChatEventApi>

    /**
     * page selects one page of events, and the reply wraps that page instead of being a bare list.
     */
    @GET("v1/chats/{chatId}/events")
    suspend fun getChatEvents(
        @Header("Authorization") authHeader: String,
        @Path("chatId") chatId: String,
        @Query("page") page: Int
    ): Response<ChatEventsResponseApi>

    /**
     * The chatId goes in the path of a PUT, so the client chooses the id before the chat exists on
     * the server.
     */
    @PUT("v1/chats/{chatId}")
    suspend fun startChat(
        @Header("Authorization") authHeader: String,
        @Path("chatId") chatId: String,
        @Body startChatBody: StartChatBody
    ): Response<ChatEnvelopeApi>

    /**
     * messageId is also chosen by the client and sent in the path, next to the chatId.
     */
    @PUT("v1/chats/{chatId}/messages/{messageId}")
    suspend fun addMessage(
        @Header("Authorization") authHeader: String,
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body addMessageBody: AddMessageBody
    ): Response<ChatEnvelopeApi>

    /**
     * Sends a single file as one multipart part, and the reply is decoded as a ChatEventApi.
     */
    @Multipart
    @POST("v1/chats/{chatId}/attachments")
    suspend fun addAttachments(
        @Header("Authorization") authHeader: String,
        @Path("chatId") chatId: String,
        @Part file: MultipartBody.Part
    ): Response<ChatEventApi>

    @PUT("v1/chats/{chatId}/leave")
    suspend fun endChat(
        @Header("Authorization") authHeader: String,
        @Path("chatId") chatId: String
    ): Response<ChatEnvelopeApi>

    @PUT("v1/chats/{chatId}/beacon-closed")
    suspend fun sendBeaconClosedEvent(
        @Header("Authorization") authHeader: String,
        @Path("chatId") chatId: String
    ): Response<UserApi>

    @GET("v1/chats/{chatId}/events/count")
    suspend fun getCount(
        @Header("Authorization") authHeader: String,
        @Path("chatId") chatId: String
    ): Response<ChatCountResponse>

    /**
     * This is the only call here without an Authorization header; it sends a beaconId and a
     * deviceId and uses the v2 path.
     */
    @GET("v2/beacon/{beaconId}/agents")
    suspend fun availableAgents(
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String
    ): Response<AgentsApi>

    companion object ChatApiServiceFactory {

        // Retrofit rejects a base URL that does not end in "/", so any replacement value must keep
        // the trailing slash.
        var baseUrl = "https://chatapi.example/"

        fun createService(okHttpClient: OkHttpClient): ChatApiService {
            // Each call builds a new Retrofit with a default Moshi converter, so the service uses
            // the interceptors and timeouts of the given OkHttpClient.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
                .create(ChatApiService::class.java)
        }
    }
}
