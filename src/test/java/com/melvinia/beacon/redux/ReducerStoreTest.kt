/*
 * Checks that ReducerStore passes each dispatched intent, along with the current state, to the
 * view model's handle, and that the states and events it posts reach the observers. Counter takes
 * the previous count, using 0 when the state is not a Count, then posts the next count and one
 * Counted event.
 */
package com.melvinia.beacon.redux

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReducerStoreTest {

    private object Increment : ViewIntent
    private data class Count(val value: Int) : ViewState
    private object Counted : ViewEvent

    /** A reducer as the screens' reducers are written: it posts the state that follows an intent. */
    private class Counter : StateEventViewModel() {
        override fun handle(action: ViewIntent, previousState: ViewState) {
            val count = (previousState as? Count)?.value ?: 0
            postViewState(Count(count + 1))
            postViewEvent(Counted)
        }
    }

    @Test
    fun `an intent goes through the reducer with the current state and its result reaches the view`() {
        val store = ReducerStore(Counter())
        val states = mutableListOf<ViewState>()
        val events = mutableListOf<ViewEvent>()
        store.viewStates.observeForever { states += it }
        store.viewEvents.observeForever { events += it }

        store.dispatch(Increment)
        // Idling the main looper delivers the posted values before the next dispatch, so the
        // second intent sees Count(1) as its previous state and gives Count(2).
        shadowOf(Looper.getMainLooper()).idle()
        store.dispatch(Increment)
        shadowOf(Looper.getMainLooper()).idle()

        // ViewState.Initial comes first because the observer receives the store's value before any
        // intent.
        assertEquals(listOf(ViewState.Initial, Count(1), Count(2)), states)
        assertEquals(listOf<ViewEvent>(Counted, Counted), events)
    }
}
