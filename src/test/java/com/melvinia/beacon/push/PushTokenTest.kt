/*
 * Checks that a token FCM gives the messaging service reaches the server under the host app's
 * package name. The test points the SDK at StandIn, starts the SDK's graph, sets a beacon id and
 * logs a user in, then delivers the token through onNewToken. Registration is driven by calling
 * subscribeToConversation, and the server's pushTokens list must then hold exactly one record with
 * that token.
 */
package com.melvinia.beacon.push

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.analytics.KoinStarter
import com.melvinia.beacon.internal.common.push.fcm.BeaconFirebaseMessagingService
import com.melvinia.beacon.notification.PushSubscriptionDelegate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Its own class: the SDK's graph is started once per process and keeps the first start's datastore. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    @Test
    fun `a new token registers under the host app's id when a signed-in user sends`() {
        StandIn.pointSdkAtIt()
        val koin = Robolectric.setupContentProvider(BeaconInitProvider::class.java).let { KoinStarter.getApplication()!!.koin }
        Beacon.setBeaconId("stand-in-beacon")
        Beacon.login("ada@example.com", "Ada")
        Robolectric.buildService(BeaconFirebaseMessagingService::class.java).create().get().onNewToken("token-of-the-app")

        // runBlocking waits for the suspend call, so the server has its record before the
        // assertions read it.
        runBlocking { koin.get<PushSubscriptionDelegate>().subscribeToConversation("") }

        // single fails the test when the token was registered zero times or more than once.
        val registered = StandIn.server.pushTokens.single { "token-of-the-app" in it.values }
        assertEquals(RuntimeEnvironment.getApplication().packageName, registered["app"])
    }
}
