package com.melvinia.beacon.internal.ui.domain.conversation

import android.app.Activity
import android.content.Intent
import android.view.View
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.analytics.KoinStarter
import com.melvinia.beacon.eventually
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.texts
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationScreensTest {

    @Test
    fun `a signed-in user's empty list says no messages, and a sent reply shows on the conversation at once`() {
        StandIn.pointSdkAtIt()
        val koin = Robolectric.setupContentProvider(BeaconInitProvider::class.java).let { KoinStarter.getApplication()!!.koin }
        Beacon.setBeaconId("stand-in-beacon")
        Beacon.login("noor@example.com", "Noor")
        val strings = koin.get<BeaconStrings>()
        fun Activity.shows(text: String) = eventually({ texts(window.decorView) }) { shown -> text in shown }.contains(text)

        val list = Robolectric.buildActivity(BeaconConversationsActivity::class.java).setup().get()
        assertTrue(list.shows(strings.getNoPreviousMessagesFound()))
        assertTrue(list.shows(strings.noMatchingSearchResults()))

        val client = koin.get<ApiClient>()
        val id = runBlocking {
            client.createConversation(FormFieldValues("Noor", "Hi", "Question", "noor@example.com", mutableMapOf(), mutableListOf()), emptyList(), emptyList(), emptyMap())
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), BeaconConversationActivity::class.java).putExtra("com.melvinia.beacon.EXTRA_CONVERSATION_ID", id)
        val conversation = Robolectric.buildActivity(BeaconConversationActivity::class.java, intent).setup().get()
        assertTrue(conversation.shows("Hi"))

        conversation.findViewById<View>(R.id.conversation_reply).performClick()
        val reply = shadowOf(conversation).nextStartedActivityForResult
        // What the reply screen does on send: the reply goes to the server and the screen ends with RESULT_OK.
        runBlocking { client.sendReply(id, "Any news?", mutableListOf()) }
        shadowOf(conversation).receiveResult(reply.intent, Activity.RESULT_OK, null)
        assertTrue(conversation.shows("Any news?"))
    }
}
