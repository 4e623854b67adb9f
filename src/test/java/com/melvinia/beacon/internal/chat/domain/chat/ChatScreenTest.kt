/*
 * Drives ChatActivity end to end against the StandIn server. A first message leads the help bot to
 * ask for an email; an invalid address is rejected and a valid one accepted. The test then waits
 * for the chat to be created and its Pusher channels to be subscribed. An agent joins and posts
 * two messages, which must appear in order. A file is picked through an activity result and must
 * reach the server's chat events, and ending the chat must show the ended view. Expected texts
 * come from BeaconStrings, so they follow the app's own strings.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.analytics.KoinStarter
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.eventually
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.texts
import com.melvinia.beacon.ui.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {

    @Test
    fun `a new chat asks for an email, then shows the agent's side and sends a picked file on the screen that stays open`() {
        StandIn.pointSdkAtIt()
        // Setting up the provider starts Koin, which makes KoinStarter's application non-null
        // here.
        val koin = Robolectric.setupContentProvider(BeaconInitProvider::class.java).let { KoinStarter.getApplication()!!.koin }
        Beacon.setBeaconId("stand-in-beacon")
        // The config is fetched before the screen is built, so the screen starts with the server's
        // settings.
        runBlocking { koin.get<BeaconApi>().fetchConfig() }
        val strings = koin.get<BeaconStrings>()
        val screen = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val history = screen.findViewById<RecyclerView>(R.id.chatHistoryRecycler)
        val items = history.adapter!!
        // The rows as bound, top to bottom, wherever the list is scrolled.
        fun rows() = (0 until items.itemCount).map { position ->
            texts(items.createViewHolder(history, items.getItemViewType(position)).also { items.bindViewHolder(it, position) }.itemView)
        }
        // Combines the window's visible texts with every row's texts, so a text counts as shown
        // whether or not it is scrolled into view.
        fun shown() = texts(screen.window.decorView) + rows().flatten()
        // Polls until some text contains `text`, then checks the last value again. If polling
        // times out, this returns false rather than throwing.
        fun shows(text: String) = eventually({ shown() }) { shown -> shown.any { text in it } }.any { text in it }
        // Fills the composer and presses send, the same way a user would.
        fun send(text: String) {
            screen.findViewById<EditText>(R.id.chat_composer_input).setText(text)
            screen.findViewById<View>(R.id.chat_composer_send).performClick()
        }

        assertTrue(shows(strings.chatHeadingTitle()))
        send("My order is late")
        assertTrue(shows(strings.chatbotPromptEmail()))
        // An address with no domain must bring up the validation message instead of being
        // accepted.
        send("ada")
        assertTrue(shows(strings.emailValidationMessage()))
        send("ada@example.com")

        // Waits for the first chat the server holds to have an envelope. The `!!` fails the test
        // if none appears.
        val chat = eventually({ StandIn.server.chats.values.firstOrNull()?.get("envelope") as Map<*, *>? }) { it != null }!!
        val channels = chat["pusher"] as List<*>
        // The envelope's channel names are summed over the server's subscriber counts. Reaching 2
        // means the screen's client joined both channels before the agent acts.
        assertEquals(2, eventually({ channels.sumOf { StandIn.server.pusher.subscribers(it as String) } }) { it == 2 })
        StandIn.agent("/agent/chats/${chat["id"]}/join", "")
        StandIn.agent("/agent/chats/${chat["id"]}/messages", """{"body":"Hi Ada, Dana here"}""")
        StandIn.agent("/agent/chats/${chat["id"]}/messages", """{"body":"Which order is it?"}""")
        assertTrue(shows("Dana Reyes"))
        assertTrue(shows("Hi Ada, Dana here"))
        assertTrue(shows("Which order is it?"))
        // The first non-empty row holds the customer's opening message, so the history starts with
        // it.
        assertTrue("My order is late" in rows().first { it.isNotEmpty() })
        // Among the two agent messages, only the second is in the last row. This means each
        // message has its own row and the newest is at the bottom.
        assertEquals(listOf("Which order is it?"), rows().last().filter { "Which order" in it || "Hi Ada" in it })

        screen.findViewById<View>(R.id.chat_composer_attach).performClick()
        val picker = eventually({ shadowOf(screen).nextStartedActivityForResult }) { it != null }!!
        assertEquals(1009, picker.requestCode)
        // Writes a real file in the cache directory, so the attachment has content to upload.
        val file = File(screen.cacheDir, "receipt.pdf").apply { writeText("order 1234") }
        // Delivers RESULT_OK with the file's Uri to the request the picker was started for, as if
        // the user had picked it.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val events = (StandIn.server.chats[chat["id"]]!!["events"] as List<*>)
        // Passes once any of the chat's server events mentions the file name.
        assertTrue(eventually({ events.toTypedArray().any { "receipt.pdf" in it.toString() } }) { it })

        StandIn.agent("/agent/chats/${chat["id"]}/end", "")
        // The agent ending the chat on the server must reach the screen and show the ended view.
        assertTrue(eventually({ screen.findViewById<View>(R.id.chatEndedView).isShown }) { it })
    }
}
