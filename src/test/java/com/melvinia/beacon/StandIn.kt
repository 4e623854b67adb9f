package com.melvinia.beacon

import android.content.Context
import com.melvinia.beacon.internal.chat.api.ChatApiService
import com.melvinia.beacon.internal.chat.inject.modules.pusherHost
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.ui.api.BeaconUiApiClient
import com.melvinia.beacon.internal.ui.api.BeaconUiApiService
import com.melvinia.beacon.internal.ui.common.AttachmentFiles
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.UriPermissions
import com.melvinia.beacon.internal.ui.common.cookies.SessionCookieParser
import com.melvinia.beacon.internal.ui.common.cookies.SharedPrefsCookieDatastore
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import standin.StandInServer

/**
 * The stand-in server, started once for the test run, with the SDK's settings pointed at it and
 * its Beacon API client built as the network module builds it.
 */
internal object StandIn {
    /**
     * Started once, on first use of this object, and shared by every test in the run.
     */
    val server: StandInServer = StandInServer().start()

    /** Points the SDK's hosts at the stand-in; a test may have pointed them elsewhere. */
    fun pointSdkAtIt() {
        // These are global settings, so every client built afterwards uses this server.
        BeaconUiApiService.baseUrl = "${server.url}/v1/"
        BeaconUiApiClient.cdnUrl = "${server.url}/cdn/"
        ChatApiService.baseUrl = "${server.url}/chat/"
        // Host and port as a pair: loopback and the server's own Pusher port.
        pusherHost = "127.0.0.1" to server.pusher.port
    }

    /**
     * No cookie interceptor here; StandInServerClientsTest builds its own client with one.
     */
    val http = BeaconOkHttpClientBuilder().build()

    /** An agent's call to the stand-in (join, message, end); gives its answer. */
    fun agent(path: String, json: String): String =
        OkHttpClient().newCall(Request.Builder().url(server.url + path).post(RequestBody.create(MediaType.parse("application/json"), json)).build())
            .execute().use { it.body()!!.string() }

    fun attachments(context: Context, datastore: BeaconDatastore) =
        AttachmentManager(AttachmentFiles(context, UriPermissions(context)), BeaconStrings(context, datastore))

    /**
     * pointSdkAtIt runs first, so the service is created against this server's URL.
     */
    fun client(context: Context, datastore: BeaconDatastore) = pointSdkAtIt().let { BeaconUiApiClient(
        datastore, BeaconUiApiService.createService(http), SessionCookieParser(SharedPrefsCookieDatastore(context)), attachments(context, datastore)
    ) }
}
