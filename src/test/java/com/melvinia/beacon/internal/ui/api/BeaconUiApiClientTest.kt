/*
 * Runs BeaconUiApiClient over a reflection proxy service that always answers with a conversations
 * count of 2. The only thing under test is the Authorization header each call sends. Each test
 * changes the datastore's login, config or signature, then reads the header from the next
 * fetchConversationsCount call.
 */
package com.melvinia.beacon.internal.ui.api

import org.robolectric.RuntimeEnvironment
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconMessaging
import com.melvinia.beacon.internal.ui.common.AttachmentFiles
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.UriPermissions
import com.melvinia.beacon.internal.ui.common.cookies.SessionCookieParser
import com.melvinia.beacon.internal.ui.common.cookies.SharedPrefsCookieDatastore
import com.melvinia.beacon.internal.ui.model.BeaconConversationsCountApi
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class BeaconUiApiClientTest {

    private val context = RuntimeEnvironment.getApplication()
    private val datastore = BeaconPreferences(context)
    private val headers = mutableListOf<String>()

    // The service answers in memory and keeps the Authorization header each call sends.
    private val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BeaconUiApiService::class.java)) { _, _, args ->
        headers += args[0] as String
        // Every call gets the same successful answer, so the header is the only thing that differs
        // between calls.
        Response.success(BeaconConversationsCountApi(2))
    } as BeaconUiApiService

    private val client = BeaconUiApiClient(
        datastore,
        service,
        SessionCookieParser(SharedPrefsCookieDatastore(context)),
        AttachmentManager(AttachmentFiles(context, UriPermissions(context)), BeaconStrings(context, datastore))
    )

    /**
     * Makes one call and returns the header that call recorded.
     */
    private fun authHeader(): String = runBlocking {
        client.fetchConversationsCount()
        headers.last()
    }

    @Test
    fun `a visitor and an identified user are told apart by email and device id`() {
        val installId = datastore.installId
        // A visitor who has not logged in is sent with an empty Email and the install id as
        // DeviceId.
        assertEquals("Beacon Email=,DeviceId=$installId", authHeader())
        datastore.login("ada@example.com", "Ada")
        // Logging in fills in Email, and the DeviceId stays the same install id.
        assertEquals("Beacon Email=ada@example.com,DeviceId=$installId", authHeader())
    }

    @Test
    fun `a secure beacon sends the signature once there is one`() {
        datastore.config = BeaconConfig("b1", "Beacon", messaging = BeaconMessaging("", authType = BeaconAuthType.secure))
        datastore.login("ada@example.com", "Ada")
        // A secure beacon with no signature yet still sends DeviceId.
        assertEquals("Beacon Email=ada@example.com,DeviceId=${datastore.installId}", authHeader())
        datastore.signature = "signed"
        // Once a signature is stored, Signature takes DeviceId's place in the header.
        assertEquals("Beacon Email=ada@example.com,Signature=signed", authHeader())
    }
}
