/*
 * Checks which HelpAction ConfigScreenResolver picks after loading the beacon's config, across
 * overrides, a logged-in email with conversations, a chosen screen and an unknown beacon id.
 * resolve wires the resolver by hand around the datastore from BeaconInitProvider, clients built
 * through StandIn, and a ContactUsNavigator that opens nothing. It then runs loadConfigAndResolve
 * inside runBlocking. The selected screen is written before each resolve, and each override call
 * lists every flag it needs, as docsEnabled = false is passed again each time.
 */
package com.melvinia.beacon.internal.ui.domain.config

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.articles.BeaconRepository
import com.melvinia.beacon.chat.repository.ChatPreferences
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.form.HelpAction
import com.melvinia.beacon.internal.chat.api.ChatApiService
import com.melvinia.beacon.internal.chat.api.ChatApiClient
import com.melvinia.beacon.internal.chat.domain.chooser.ChatAvailabilityChecker
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.ConfigBeaconColours
import com.melvinia.beacon.internal.ui.common.identity.CustomerIdentifier
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.navigation.ContactUsNavigator
import com.melvinia.beacon.redux.ViewState
import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.melvinia.beacon.StandIn

@RunWith(RobolectricTestRunner::class)
class ConfigScreenResolverTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every navigation call does nothing and isChatActive is false, so the result comes only from
     * config, identity and chat availability.
     */
    private val noChatOpen = object : ContactUsNavigator {
        override fun openChat(activity: Activity) = Unit
        override fun openChooser(activity: Activity, isRoot: Boolean) = Unit
        override fun isChatActive() = false
        override fun openSendMessage(activity: Activity) = Unit
    }

    @Before
    fun pointAtTheStandIn() {
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        Beacon.setBeaconId("stand-in-beacon")
    }

    private fun resolve(screen: BeaconScreens = BeaconScreens.DEFAULT): ViewState = runBlocking {
        val datastore = BeaconInitProvider.datastore()
        // Written on every call, so the default parameter resets a CHAT choice from an earlier
        // call.
        datastore.beaconSelectedScreen = BeaconScreenSelector(screen)
        val client = StandIn.client(context, datastore)
        val chat = ChatApiClient(datastore, ChatApiService.createService(StandIn.http), ChatPreferences(context), StandIn.attachments(context, datastore))
        ConfigScreenResolver(datastore, BeaconRepository(client, datastore, ConfigBeaconColours(context, datastore), BeaconStrings(context, datastore)), noChatOpen,
            CustomerIdentifier(datastore, client), ChatAvailabilityChecker(datastore, chat)).loadConfigAndResolve()
    }

    @Test
    fun `docs open the home screen, without docs messaging decides`() {
        // Docs on gives Home. Docs off gives ContactChooser, docs and chat off give ContactUs, and
        // docs and messaging off give Initial.
        assertEquals(HelpAction.Home, resolve())
        Beacon.setConfigOverrides(BeaconConfigOverrides(docsEnabled = false))
        assertEquals(HelpAction.ContactChooser, resolve())
        Beacon.setConfigOverrides(BeaconConfigOverrides(docsEnabled = false, chatEnabled = false))
        assertEquals(HelpAction.ContactUs, resolve())
        Beacon.setConfigOverrides(BeaconConfigOverrides(docsEnabled = false, messagingEnabled = false))
        assertEquals(HelpAction.Initial, resolve())
    }

    @Test
    fun `a known email with conversations opens them, and the chat selector opens chat while agents are there`() {
        Beacon.login("grace@example.com", "Grace")
        Beacon.setConfigOverrides(BeaconConfigOverrides(docsEnabled = false))
        assertEquals(HelpAction.ContactChooser, resolve())
        // Creates a conversation for the logged-in email through another client on the same
        // datastore, so the next resolve finds it.
        runBlocking {
            StandIn.client(context, BeaconInitProvider.datastore()).createConversation(FormFieldValues("Grace", "Hi", "A question", "grace@example.com", mutableMapOf(), mutableListOf()), emptyList(), emptyList(), emptyMap())
        }
        assertEquals(HelpAction.PreviousConversations, resolve())
        // With CHAT selected the result is Chat even though conversations exist, which relies on
        // agents being there, as the test name says.
        assertEquals(HelpAction.Chat, resolve(BeaconScreens.CHAT))
    }

    @Test
    fun `an unknown beacon fails`() {
        // An id with no config must yield ViewState.Failure. resolve catches nothing, so a throw
        // would fail the test instead.
        Beacon.setBeaconId("no-such-beacon")
        assertTrue(resolve() is ViewState.Failure)
    }
}
