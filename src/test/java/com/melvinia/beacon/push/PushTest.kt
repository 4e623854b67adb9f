/*
 * Robolectric tests of push handling. Each test builds FCM data maps and feeds them to
 * BeaconFirebaseMessagingService.onMessageReceived, then reads the posted notifications back
 * through Robolectric's shadow of the NotificationManager from the SDK's Koin graph. Setting up
 * BeaconInitProvider once per test instance gives receive and actions the same graph, so what one
 * posts the other can read. The tests look conversation notifications up by the numeric
 * conversation id and chat notifications by the absolute hash code of the chat id. The last test
 * calls isBeaconNotification directly and posts nothing.
 */
package com.melvinia.beacon.push

import android.app.NotificationManager
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.analytics.KoinStarter
import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.internal.common.push.fcm.BeaconFirebaseMessagingService
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.absoluteValue

@RunWith(RobolectricTestRunner::class)
class PushTest {

    // The app start runs the SDK's provider; the graph it starts posts through its own manager.
    private val koin = Robolectric.setupContentProvider(BeaconInitProvider::class.java).let { KoinStarter.getApplication()!!.koin }
    private val notifications = koin.get<NotificationManager>()

    /**
     * Creates a fresh service on every call and hands it a RemoteMessage that carries only the
     * given data map; the builder's recipient argument plays no part in what is checked.
     */
    private fun receive(data: Map<String, String>) =
        Robolectric.buildService(BeaconFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("beacon@fcm").setData(data).build())

    /**
     * Lists the compat actions of the notification posted under id, in index order, so tests can
     * search them by RemoteInput or semantic action.
     */
    private fun actions(id: Int) = shadowOf(notifications).getNotification(id).let { notification ->
        (0 until NotificationCompat.getActionCount(notification)).map { NotificationCompat.getAction(notification, it)!! }
    }

    @Test
    fun `a conversation reply push posts a notification with reply and mark-as-read actions`() {
        receive(mapOf("twi_action" to "BEACON_THREAD_REPLY", "conversationId" to "4711", "twi_title" to "Ada replied", "twi_body" to "Try again now"))

        val actions = actions(4711)
        // An action counts as a reply action when it carries a RemoteInput, which is what lets the
        // user type an answer from the notification itself.
        assertTrue(actions.any { it.remoteInputs?.isNotEmpty() == true })
        assertTrue(actions.any { it.semanticAction == NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ })
    }

    @Test
    fun `each conversation's notification opens and answers its own conversation`() {
        listOf("4711", "4712").forEach {
            receive(mapOf("twi_action" to "BEACON_THREAD_REPLY", "conversationId" to it, "twi_title" to "Ada replied", "twi_body" to "About $it"))
        }
        // Reads the conversation a PendingIntent would open from the intent Robolectric saved for
        // it.
        fun conversation(intent: PendingIntent) = shadowOf(intent).savedIntent.getStringExtra("com.melvinia.beacon.EXTRA_CONVERSATION_ID")

        // Both ids are checked only after both pushes, so a later push whose intents replaced the
        // earlier ones would show up as 4711's notification or reply action pointing at 4712.
        listOf(4711, 4712).forEach { id ->
            assertEquals("$id", conversation(shadowOf(notifications).getNotification(id).contentIntent))
            assertEquals("$id", conversation(actions(id).first { it.remoteInputs?.isNotEmpty() == true }.actionIntent!!))
        }
    }

    @Test
    fun `a chat reply push for the current chat posts the chat notification while the chat screen is away`() {
        StandIn.pointSdkAtIt()
        // Makes chat-7 the current chat; no chat screen is started, so the test runs as if that
        // screen were away.
        koin.get<ChatStore>().setChatId("chat-7")

        receive(mapOf("twi_action" to "BEACON_CHAT_AGENT_REPLY", "chatId" to "chat-7", "eventId" to "e1", "twi_body" to "On it", "agentDisplayName" to "Ada"))

        val notification = shadowOf(notifications).getNotification("chat-7".hashCode().absoluteValue)
        assertNotNull(notification)
        assertTrue(actions("chat-7".hashCode().absoluteValue).any { it.remoteInputs?.isNotEmpty() == true })

        // A reply for a chat other than the current one must post nothing under that chat's hash
        // id.
        receive(mapOf("twi_action" to "BEACON_CHAT_AGENT_REPLY", "chatId" to "other", "eventId" to "e2", "twi_body" to "Not ours"))
        assertNull(shadowOf(notifications).getNotification("other".hashCode().absoluteValue))
    }

    @Test
    fun `Beacon payloads are told from others`() {
        // Only the twi_action value decides: the two Beacon actions are claimed, while an unknown
        // action or a map with no twi_action is not.
        assertTrue(BeaconPushNotificationsProcessor.isBeaconNotification(mapOf("twi_action" to "BEACON_THREAD_REPLY")))
        assertTrue(BeaconPushNotificationsProcessor.isBeaconNotification(mapOf("twi_action" to "BEACON_CHAT_ENDED")))
        assertFalse(BeaconPushNotificationsProcessor.isBeaconNotification(mapOf("twi_action" to "SOMETHING_ELSE")))
        assertFalse(BeaconPushNotificationsProcessor.isBeaconNotification(mapOf("title" to "hello")))
    }
}
