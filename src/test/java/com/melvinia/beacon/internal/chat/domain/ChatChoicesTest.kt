/*
 * Covers three parts of choosing how to contact support. ChooserReducer is checked over a proxy
 * data source for each mix of chat on or off and agents present or absent.
 * CheckMaxAttachmentsUseCase is checked on a media list right at its limit. The real
 * ChooserActivity is checked too: it is started from a host screen, the message option is tapped,
 * and the result is BeaconSendMessageActivity starting while the chooser finishes.
 */
package com.melvinia.beacon.internal.chat.domain

import android.os.Looper
import android.app.Activity
import android.view.View
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.analytics.KoinStarter
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.eventually
import com.melvinia.beacon.internal.chat.domain.chooser.ChooserActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import com.melvinia.beacon.chat.state.ChatEffect
import com.melvinia.beacon.chat.state.ChatEvent
import com.melvinia.beacon.chat.state.ChatLoadEffect
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.domain.chat.usecases.CheckMaxAttachmentsUseCase
import com.melvinia.beacon.internal.chat.domain.chooser.ChatAvailabilityChecker
import com.melvinia.beacon.internal.chat.domain.chooser.ChooserReducer
import com.melvinia.beacon.internal.chat.model.AuthorType
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconMessaging
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatChoicesTest {

    /**
     * One preferences object is shared by every call to `choose`. Tests set its config first, and
     * the availability checker reads it.
     */
    private val datastore = BeaconPreferences(RuntimeEnvironment.getApplication())

    /**
     * Builds a new proxy and reducer on each call, sends Ready from the Initial state, and returns
     * the last state delivered to the observer, or null if none came.
     */
    private fun choose(agents: List<BeaconAgent>): ViewState? {
        // Only getAgents is answered, with the given list. Any other call throws.
        val chatApi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChatDataSource::class.java)) { _, m, _ ->
            if (m.name == "getAgents") agents else throw UnsupportedOperationException(m.name)
        } as ChatDataSource
        // Unconfined dispatchers start the reducer's coroutines on the calling thread, so no other
        // thread has to be awaited.
        val reducer = ChooserReducer(ChatAvailabilityChecker(datastore, chatApi), Dispatchers.Unconfined, Dispatchers.Unconfined)
        var state: ViewState? = null
        reducer.getStateData().observeForever { state = it }
        reducer.handle(ChatEffect.Ready, ViewState.Initial)
        // Runs whatever is queued on the main looper, so the new state reaches the observer before
        // `state` is read.
        shadowOf(Looper.getMainLooper()).idle()
        return state
    }

    @Test
    fun `the chooser offers chat while agents are available, and the form alone otherwise`() {
        datastore.config = BeaconConfig("b1", "Beacon", messaging = BeaconMessaging("", chatEnabled = true))
        // With chat on, one agent makes chat available, and an empty agent list makes it
        // unavailable.
        assertEquals(ChatLoadEffect.Available, choose(listOf(BeaconAgent(11, "Dana Reyes", "DR", null))))
        assertEquals(ChatLoadEffect.Unavailable, choose(emptyList()))
        // With chat off, chat is unavailable even though an agent is present, so availability
        // needs both conditions.
        datastore.config = BeaconConfig("b1", "Beacon", messaging = BeaconMessaging("", chatEnabled = false))
        assertEquals(ChatLoadEffect.Unavailable, choose(listOf(BeaconAgent(11, "Dana Reyes", "DR", null))))
    }

    @Test
    fun `a chat takes 20 sent or received media and no more, pending ones and link previews aside`() {
        val author = AuthorUi(11, AuthorType.agent, "Dana Reyes", "DR", null)
        fun media(status: ChatEventStatus, unfurled: Boolean = false) =
            ChatMediaUi("a", "e", status, author, "pic.png", "u", 1, "image/png", null, localUri = null, isFromUnfurling = unfurled)
        // Of these 21 items, only the 19 sent ones count: the failed one and the received link
        // preview do not. At 19 counted, checkMediaLimit returns the lambda's result.
        val nineteen = List(19) { media(ChatEventStatus.sent) } + media(ChatEventStatus.failed) + media(ChatEventStatus.received, unfurled = true)
        // The anonymous ViewEvent has identity equality, so the assertion proves the lambda's own
        // object came back.
        val allowed = object : ViewEvent {}
        assertEquals(allowed, runBlocking { CheckMaxAttachmentsUseCase().checkMediaLimit(nineteen) { allowed } })
        // One more received, non-preview item makes 20 counted, and MaxAttachmentsReached is
        // returned instead.
        assertEquals(ChatEvent.MaxAttachmentsReached, runBlocking { CheckMaxAttachmentsUseCase().checkMediaLimit(nineteen + media(ChatEventStatus.received)) { allowed } })
    }

    @Test
    fun `picking a message in a chooser opened from another screen closes the chooser`() {
        StandIn.pointSdkAtIt()
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        // Chat is on in the stand-in's config and its agents are in, so the chooser offers both.
        Beacon.setBeaconId("stand-in-beacon")
        // The Koin graph exists once the provider above has run. Fetching the config here stores
        // it before the chooser reads it.
        runBlocking { KoinStarter.getApplication()!!.koin.get<BeaconApi>().fetchConfig() }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChooserActivity.start(host, false)
        // The intent the host sent is used to build the chooser, as Android would.
        val chooser = Robolectric.buildActivity(ChooserActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Waits until the chooser's container is shown, which means its choices are laid out and
        // clickable.
        assertTrue(eventually({ chooser.findViewById<View>(R.id.hs_beacon_chooser_container).isShown }) { it })

        chooser.findViewById<View>(R.id.beacon_choose_message).performClick()

        assertEquals(BeaconSendMessageActivity::class.java.name, shadowOf(chooser).nextStartedActivity.component!!.className)
        // The chooser finishing after the pick means it does not stay behind the message screen.
        assertTrue(chooser.isFinishing)
    }
}
