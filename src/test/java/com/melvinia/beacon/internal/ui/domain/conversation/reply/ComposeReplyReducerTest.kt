/*
 * Checks the events ComposeReplyReducer emits on close and on send. It is wired with a
 * MockBeaconApi, a DraftStore the test also reads, and an AttachmentManager. eventAfter observes
 * viewEvents, hands an action to handle with the initial state, then idles the main looper so that
 * posted events arrive before the last one seen is returned.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.os.Looper
import com.melvinia.beacon.articles.DraftStore
import com.melvinia.beacon.attachments.AttachmentUploader
import com.melvinia.beacon.form.CloseReplyScreen
import com.melvinia.beacon.form.DismissReplyScreen
import com.melvinia.beacon.form.FormAction
import com.melvinia.beacon.internal.common.push.fcm.PushTokenRegistrar
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.ui.api.MockBeaconApi
import com.melvinia.beacon.internal.ui.common.AttachmentFiles
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.UriPermissions
import com.melvinia.beacon.internal.ui.common.identity.CustomerIdentifier
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposeReplyReducerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val datastore = BeaconPreferences(context)
    private val drafts = DraftStore(context)
    private val reducer = run {
        val api = MockBeaconApi()
        val attachments = AttachmentManager(AttachmentFiles(context, UriPermissions(context)), BeaconStrings(context, datastore))
        ComposeReplyReducer(
            ReplySender(api, AttachmentUploader(api), drafts, attachments, PushTokenRegistrar(api, datastore), CustomerIdentifier(datastore, api)),
            datastore, drafts, attachments
        )
    }

    private fun eventAfter(action: FormAction): ViewEvent? {
        var event: ViewEvent? = null
        // A new observer on LiveData receives the current value at once, so event holds the
        // previous event until the new one is posted.
        reducer.viewEvents.observeForever { event = it }
        reducer.handle(action, ViewState.Initial)
        // Idling runs the tasks the reducer posted to the main thread, including postValue, before
        // event is read.
        shadowOf(Looper.getMainLooper()).idle()
        return event
    }

    @Test
    fun `closing keeps a written reply as the conversation's draft and says so`() {
        // Closing conversation 1001 with text stores that text as its draft and reports hasDraft
        // true.
        val closed = eventAfter(FormAction.CloseScreen("1001", "Half a reply")) as CloseReplyScreen
        assertEquals(true, closed.hasDraft)
        assertEquals("Half a reply", drafts.getDraft("1001"))

        // Text made only of spaces counts as no draft, so hasDraft is false.
        assertEquals(false, (eventAfter(FormAction.CloseScreen("1002", "  ")) as CloseReplyScreen).hasDraft)
    }

    @Test
    fun `sending nothing dismisses the screen`() {
        // An empty message with no attachments gets the single DismissReplyScreen instance instead
        // of a send.
        assertSame(DismissReplyScreen.INSTANCE, eventAfter(FormAction.SendReply("1001", "", emptyList())))
    }
}
