/*
 * Checks that SendMessageReducer refuses an invalid send and saves the draft, with the form loaded
 * from the beacon's config. The reducer gets a MessageFormLoader and a SendMessageUseCase built
 * over a client and repository that share one BeaconPreferences, and runs on
 * Dispatchers.Unconfined and Dispatchers.IO. dispatchAndWait observes the state data, hands over
 * an action and polls the main looper every 20 ms for up to 10 seconds until the latest state
 * passes the check. The conversation count on StandIn.server is compared before and after, to show
 * that a refused send creates nothing.
 */
package com.melvinia.beacon.internal.ui.domain.message

import android.os.Looper
import com.melvinia.beacon.articles.BeaconRepository
import com.melvinia.beacon.attachments.AttachmentFactory
import com.melvinia.beacon.attachments.AttachmentUploader
import com.melvinia.beacon.form.MessageFormAction
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.form.MessageFormState
import com.melvinia.beacon.internal.common.push.fcm.PushTokenRegistrar
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.ConfigBeaconColours
import com.melvinia.beacon.internal.ui.common.identity.CustomerIdentifier
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.search.TimelineEventCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.melvinia.beacon.StandIn

@RunWith(RobolectricTestRunner::class)
class SendMessageReducerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val datastore = BeaconPreferences(context).apply { beaconId = "stand-in-beacon" }
    private val strings = BeaconStrings(context, datastore)
    private val attachments = StandIn.attachments(context, datastore)
    private val client = StandIn.client(context, datastore)
    private val repository = BeaconRepository(client, datastore, ConfigBeaconColours(context, datastore), strings)
    private val reducer = run {
        val create = CreateConversationUseCase(client, PushTokenRegistrar(client, datastore), datastore, TimelineEventCache, CustomerIdentifier(datastore, client))
        SendMessageReducer(datastore, MessageFormLoader(datastore, repository, AttachmentFactory(context)),
            SendMessageUseCase(datastore, create, AttachmentUploader(client), attachments), attachments, Dispatchers.Unconfined, Dispatchers.IO)
    }
    private var state: ViewState? = null

    private fun dispatchAndWait(action: MessageFormAction, until: (ViewState?) -> Boolean): ViewState? {
        // Each call adds another observer, but all of them write the same value to state, so the
        // extras change nothing that is read.
        reducer.getStateData().observeForever { state = it }
        reducer.handle(action, ViewState.Initial)
        val deadline = System.currentTimeMillis() + 10_000
        // Only the latest value of state is checked, not each state that was posted.
        while (!until(state) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return state
    }

    @Test
    fun `a send with a bad email and a missing required field is refused, and the draft is kept`() {
        // As the program does, the config screen has fetched the beacon's config before the form opens.
        runBlocking { repository.fetchConfig() }
        // Reset loads the form, whose custom fields come from the fetched config in this order.
        val form = dispatchAndWait(MessageFormAction.Reset) { it is MessageFormState.Form } as MessageFormState.Form
        assertEquals(listOf("Topic", "Order number"), form.customFields.map { it.name })

        // The form view sends every custom field, with the empty value where nothing was picked.
        val fields = form.customFields.associateWith { emptyCustomFieldValue() }.toMutableMap()
        val conversations = StandIn.server.conversations.size
        // The email has no domain, so it fails validation along with the required field.
        val values = FormFieldValues("Ada", "Refund", "Please refund me", "ada@", fields, mutableListOf())
        // The refusal comes back merged into the form the view shows.
        val refused = dispatchAndWait(MessageFormAction.SendMessage(values)) { it is MessageFormState.Form && it.missingFields.emailMissing } as MessageFormState.Form
        assertTrue(refused.missingFields.emailMissing)
        // Only Topic is reported, so Order number is optional in the fetched config.
        assertEquals(listOf("Topic"), refused.missingFields.missingRequiredCustomFields.map { it.name })
        assertEquals(conversations, StandIn.server.conversations.size)

        // The draft is read as soon as handle returns, without waiting on the looper.
        reducer.handle(MessageFormAction.SaveForm(values), ViewState.Initial)
        // The draft keeps name, subject, message and email as typed, including the refused email.
        assertEquals(PreFilledForm("Ada", "Refund", "Please refund me", "ada@"), datastore.contactFormDraft)
    }
}
