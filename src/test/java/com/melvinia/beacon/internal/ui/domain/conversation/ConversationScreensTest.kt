/*
 * Runs three conversation screens in one test on one Koin graph. They are
 * BeaconConversationsActivity for a visitor without an email, the same list after Beacon.login,
 * and BeaconConversationActivity for a conversation created through the graph's ApiClient. shows
 * waits through eventually for a text anywhere under the activity's decor view, so the checks hold
 * once loads post their results. The order matters: the prompt is checked before login, the empty
 * list before any conversation exists, and the reply is sent before the result is delivered back.
 */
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ConversationScreensTest {

    @Test
    fun `a visitor's refused email clears as it is retyped, a signed-in user's empty list says no messages, and a sent reply shows on the conversation at once`() {
        StandIn.pointSdkAtIt()
        // The Koin instance is read from the application after the provider starts, and strings
        // and client are then taken from it.
        val koin = Robolectric.setupContentProvider(BeaconInitProvider::class.java).let { KoinStarter.getApplication()!!.koin }
        Beacon.setBeaconId("stand-in-beacon")
        val strings = koin.get<BeaconStrings>()
        fun Activity.shows(text: String) = eventually({ texts(window.decorView) }) { shown -> text in shown }.contains(text)

        val visitorList = Robolectric.buildActivity(BeaconConversationsActivity::class.java).setup().get()
        val prompt = visitorList.findViewById<TextInputLayout>(R.id.email_prompt_layout)
        // A value without an at sign is refused on save, and the error shown equals
        // emailValidationMessage.
        prompt.editText!!.setText("noor")
        visitorList.findViewById<View>(R.id.save_email_button).performClick()
        assertEquals(strings.emailValidationMessage(), eventually({ prompt.error }) { it != null })
        // Typing again clears the error at once, with no new save, even though the address is
        // still incomplete.
        prompt.editText!!.setText("noor@")
        assertNull(prompt.error)

        Beacon.login("noor@example.com", "Noor")
        val list = Robolectric.buildActivity(BeaconConversationsActivity::class.java).setup().get()
        // A logged-in user with no conversations sees both the no-previous-messages text and the
        // no-matching-search-results text.
        assertTrue(list.shows(strings.getNoPreviousMessagesFound()))
        assertTrue(list.shows(strings.noMatchingSearchResults()))
        // A pull to refresh that finds the list still empty stops its spinner.
        val refresh = list.findViewById<SwipeRefreshLayout>(R.id.conversation_refresh_layout)
        refresh.isRefreshing = true
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, as a swipe would.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()
        // eventually waits for isRefreshing to turn false, and assertFalse checks the value it
        // returns.
        assertFalse(eventually({ refresh.isRefreshing }) { !it })

        val client = koin.get<ApiClient>()
        val id = runBlocking {
            client.createConversation(FormFieldValues("Noor", "Hi", "Question", "noor@example.com", mutableMapOf(), mutableListOf()), emptyList(), emptyList(), emptyMap())
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), BeaconConversationActivity::class.java).putExtra("com.melvinia.beacon.EXTRA_CONVERSATION_ID", id)
        val conversation = Robolectric.buildActivity(BeaconConversationActivity::class.java, intent).setup().get()
        // The conversation's first message shows once it has loaded.
        assertTrue(conversation.shows("Hi"))

        conversation.findViewById<View>(R.id.conversation_reply).performClick()
        // The click starts the reply screen for a result. The started intent is kept so the result
        // can be returned for it.
        val reply = shadowOf(conversation).nextStartedActivityForResult
        // What the reply screen does on send: the reply goes to the server and the screen ends with RESULT_OK.
        runBlocking { client.sendReply(id, "Any news?", mutableListOf()) }
        // No data comes with the result, so the reply text can only reach this screen from the
        // server, where sendReply put it.
        shadowOf(conversation).receiveResult(reply.intent, Activity.RESULT_OK, null)
        assertTrue(conversation.shows("Any news?"))
    }
}
