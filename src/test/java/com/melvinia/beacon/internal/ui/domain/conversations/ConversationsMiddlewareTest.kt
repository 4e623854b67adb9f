/*
 * Checks ConversationsMiddleware's email prompt and conversation listing, plus one paging
 * behaviour of ConversationsAdapter. The middleware is built over a repository and paging use
 * cases that share one BeaconPreferences with the beacon id set, and it runs on
 * Dispatchers.Unconfined. Every state it posts is added to states by the observer set up in init.
 * dispatch notes the list's size, hands over the action, and polls the main looper every 20 ms for
 * up to 10 seconds. It returns the first new state that passes the check, or null.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.articles.BeaconRepository
import com.melvinia.beacon.form.AuthAction
import com.melvinia.beacon.form.ConversationListState
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.form.PagingState
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.ConfigBeaconColours
import com.melvinia.beacon.internal.ui.domain.conversations.paging.ConversationsPagingUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.paging.GetConversationsUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.paging.SubmitEmailUseCase
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.melvinia.beacon.StandIn

@RunWith(RobolectricTestRunner::class)
class ConversationsMiddlewareTest {

    private val context = RuntimeEnvironment.getApplication()
    private val datastore = BeaconPreferences(context).apply { beaconId = "stand-in-beacon" }
    private val client = StandIn.client(context, datastore)
    private val middleware = run {
        val repository = BeaconRepository(client, datastore, ConfigBeaconColours(context, datastore), BeaconStrings(context, datastore))
        val paging = ConversationsPagingUseCase(datastore, GetConversationsUseCase(datastore, repository))
        ConversationsMiddleware(paging, SubmitEmailUseCase(datastore, paging), Dispatchers.Unconfined)
    }

    private val states = mutableListOf<ViewState>()

    init {
        // Registered once, before any dispatch, so every posted state is collected in order.
        middleware.getStateData().observeForever { states += it }
    }

    /** The first state the middleware posts after the action that passes the check. */
    private fun dispatch(action: ViewIntent, until: (ViewState?) -> Boolean): ViewState? {
        val before = states.size
        middleware.handle(action, ViewState.Initial)
        val deadline = System.currentTimeMillis() + 10_000
        // Only states added after the noted size count, so a match left over from an earlier
        // dispatch is never returned.
        while (states.drop(before).none(until) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return states.drop(before).firstOrNull(until)
    }

    @Test
    fun `a visitor is asked for an email before the list, and a valid one lists their conversations`() {
        // With no email stored, the idle paging intent first posts Loading.
        assertEquals(ConversationListState.Loading, dispatch(PagingState.Idle) { it is ConversationListState })
        // An invalid email is refused: the list returns to Idle and the stored email stays empty.
        assertEquals(ConversationListState.Idle, dispatch(AuthAction.Login("not-an-email")) { it is ConversationListState })
        assertEquals("", datastore.email)

        // The email is set only while the conversation is created for it. It is then cleared so
        // that the login below starts as a visitor with no email.
        datastore.email = "lin@example.com"
        val id = runBlocking {
            client.createConversation(FormFieldValues("Lin", "Hi", "Question", "lin@example.com", mutableMapOf(), mutableListOf()), emptyList(), emptyList(), emptyMap())
        }
        datastore.email = ""
        // A valid email lists exactly the conversations on file for it and is then stored.
        val listed = dispatch(AuthAction.Login("lin@example.com")) { it is ConversationListState.Conversations } as ConversationListState.Conversations
        assertEquals(listOf(id), listed.convos.map { it.id })
        assertEquals("lin@example.com", datastore.email)
    }

    @Test
    fun `a page's loading row is taken away from where it stands, after the items`() {
        // The click callback does nothing here, since only data notifications are observed.
        val adapter = ConversationsAdapter({}, ConfigBeaconColours(context, datastore), BeaconStrings(context, datastore))
        val removed = mutableListOf<Int>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { removed += positionStart }
        })
        // Three items sit at positions 0 to 2, so the loading row added after them is at position
        // 3.
        adapter.addItems(List(3) { BeaconConversationPreview("c$it", 1, "Hi", null, null, emptyList()) })
        adapter.showLoadingMore()
        adapter.hideLoadingMore()

        // The removal is reported once, at position 3 where the row stood.
        assertEquals(listOf(3), removed)
    }
}
