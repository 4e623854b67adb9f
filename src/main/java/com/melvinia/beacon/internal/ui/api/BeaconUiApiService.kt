/*
 * Declares the Retrofit HTTP endpoints the UI layer calls, on top of those inherited from
 * BeaconApiService. Each suspend method maps to one request relative to baseUrl. Most methods take
 * an Authorization header value, sent as given, and a beaconId path segment. Methods that return a
 * model type have Moshi decode the body, and Retrofit throws when the status is not successful.
 * Methods that return Response leave the status check to the caller. The companion's createService
 * builds the implementation and reads baseUrl only at that moment.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.ui.model.BeaconAgentsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomerBody
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatusApi
import com.melvinia.beacon.internal.ui.model.TokenApi
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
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
import retrofit2.http.Url

internal interface BeaconUiApiService : BeaconApiService {

    /**
     * deviceId and name are sent as query parameters, not in a body.
     */
    @GET("{beaconId}/chat/token")
    suspend fun chatToken(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String,
        @Query("name") name: String
    ): TokenApi

    @PUT("{beaconId}/customers")
    suspend fun identifyCustomer(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Body body: BeaconCustomerBody
    ): BeaconCustomerStatusApi

    /**
     * The URL segment named vendorId is filled from the appId argument.
     */
    @PUT("{beaconId}/mobile-apps/{vendorId}/push-tokens/{deviceId}")
    suspend fun registerPushToken(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("vendorId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body body: BeaconPushToken
    ): Response<ResponseBody>

    /**
     * Returns the raw Response, so a failed status is reported through the object instead of being
     * thrown.
     */
    @PUT("{beaconId}/conversations/{conversationId}/mobile-subscriber")
    suspend fun subscribeToConversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body body: BeaconPushDevice
    ): Response<ResponseBody>

    @GET("{beaconId}/conversations/{conversationId}")
    suspend fun conversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String
    ): BeaconConversation

    @GET("{beaconId}/conversations")
    suspend fun conversations(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Query("page") page: Int
    ): BeaconConversationsApi

    /**
     * Wrapping the count in Response lets the caller read the status code before it reads the
     * body.
     */
    @GET("{beaconId}/conversations/count")
    suspend fun conversationsCount(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String
    ): Response<BeaconConversationsCountApi>

    @GET("{beaconId}/conversations/{conversationId}/threads")
    suspend fun conversationThreads(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Query("page") page: Int
    ): BeaconConversationThreadsApi

    /**
     * Response<Void> discards any body, so success can only be judged from the status code.
     */
    @POST("{beaconId}/conversations")
    suspend fun createConversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Body body: BeaconConversationBody
    ): Response<Void>

    @POST("{beaconId}/conversations/{conversationId}/reply")
    suspend fun sendReply(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body body: BeaconConversationReplyBody
    ): Response<Void>

    /**
     * The part carries its own form name and filename; AttachmentManager.createFormPart builds
     * such parts, by default under "attachments[]".
     */
    @Multipart
    @POST("{beaconId}/attachments")
    suspend fun uploadAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Part file: MultipartBody.Part
    ): Response<Void>

    /**
     * Fetches by attachment id with an Authorization header. The overload below it takes a whole
     * URL and sends no header.
     */
    @GET("{beaconId}/attachments/{attachmentId}")
    suspend fun downloadAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("attachmentId") attachmentId: String
    ): ResponseBody

    /**
     * An absolute URL is used as is, and a relative one is resolved against baseUrl.
     */
    @GET
    suspend fun downloadAttachment(
        @Url url: String
    ): ResponseBody

    @GET("{beaconId}/conversations/{conversationId}/attachments/{attachmentId}")
    suspend fun downloadThreadAttachment(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Path("attachmentId") attachmentId: String
    ): ResponseBody

    /**
     * Unlike most endpoints here, this one sends no Authorization header.
     */
    @GET("{beaconId}/fields/contact-form")
    suspend fun customFields(
        @Path("beaconId") beaconId: String
    ): BeaconCustomFieldApi

    /**
     * The caller supplies the full address, so this request does not use the beaconId path
     * template.
     */
    @GET
    suspend fun beacon(
        @Url url: String
    ): BeaconConfig

    @GET
    suspend fun agents(
        @Url url: String
    ): BeaconAgentsApi

    companion object ApiServiceFactory {

        /**
         * Mutable, but read only inside createService. A service built before a change keeps the
         * old address.
         */
        var baseUrl = "https://beaconapi.melvinia.net/v1/"

        /**
         * Each call builds a new Retrofit instance that uses the given client and a default Moshi
         * converter.
         */
        fun createService(okHttpClient: OkHttpClient): BeaconUiApiService {
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build().create(BeaconUiApiService::class.java)
        }
    }
}
