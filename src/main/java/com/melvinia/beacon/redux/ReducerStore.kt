/*
 * Adapts a ViewModelContract to BeaconViewModel by mirroring the contract's state and event
 * LiveData into its own MediatorLiveData and forwarding dispatched intents together with the
 * current state.
 */
package com.melvinia.beacon.redux

import androidx.lifecycle.MediatorLiveData

class ReducerStore(private val reducer: ViewModelContract) : BeaconViewModel() {
    private val state = MediatorLiveData<ViewState>()
    override val viewEvents = MediatorLiveData<ViewEvent>()

    override val viewStates: MediatorLiveData<ViewState>
        get() = state

    init {
        viewStates.value = ViewState.Initial
        viewStates.addSource(reducer.viewStates) {
            val holder: Any = viewStates
            // Rethrows when the state holder itself carries a failure
            if (holder is ViewState.Failure) {
                throw holder.exception
            }
            state.value = it
        }
        viewEvents.addSource(reducer.viewEvents) { viewEvents.value = it }
    }

    override fun dispatch(action: ViewIntent) {
        // Init seeds the state with Initial, so a current state exists to pass before the reducer
        // has emitted anything.
        reducer.handle(action, viewStates.value!!)
    }

}
