package com.melvinia.beacon.internal.chat.domain.chooser

import com.melvinia.beacon.chat.state.ChatEffect
import com.melvinia.beacon.chat.state.ChatLoadEffect
import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decides what the contact chooser offers: both chat and message while agents are available
 * (Available keeps the chooser on screen), the contact form straight away when none are
 * (Unavailable).
 */
internal class ChooserReducer(
    private val chatAvailability: ChatAvailabilityChecker,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : StateEventViewModel() {

    /**
     * Any intent other than ChatEffect.Ready is ignored and posts no state.
     */
    override fun handle(action: ViewIntent, previousState: ViewState) {
        if (action != ChatEffect.Ready) return
        // GlobalScope is not tied to this view model, so the check runs to the end even if the
        // screen goes away.
        GlobalScope.launch(uiContext) {
            postViewState(ViewState.Loading)
            // An exception from isChatAvailable is not caught here, and Loading then stays the
            // last posted state.
            val available = withContext(ioContext) { chatAvailability.isChatAvailable() }
            postViewState(if (available) ChatLoadEffect.Available else ChatLoadEffect.Unavailable)
        }
    }
}
