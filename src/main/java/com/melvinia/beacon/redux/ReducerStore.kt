package com.melvinia.beacon.redux

import androidx.lifecycle.MediatorLiveData

class ReducerStore(private val reducer: ViewModelContract) : BeaconViewModel() {
    private val state = MediatorLiveData<ViewState>()
    override val screenState = MediatorLiveData<ViewEvent>()

    override val navigation: MediatorLiveData<ViewState>
        get() = state

    init {
        // Seeded with Initial so dispatch has a non-null state before the reducer emits anything.
        navigation.value = ViewState.Initial
        navigation.addSource(reducer.events2) {
            val holder: Any = navigation
            // Rethrows when the state holder itself carries a failure
            if (holder is ViewState.Failure) {
                throw holder.exception
            }
            state.value = it
        }
        screenState.addSource(reducer.stateFlow) { screenState.value = it }
    }

    override fun dispatch(action: ViewIntent) {
        // The reducer receives the latest state together with the intent; the assertion holds
        // because init seeds the value.
        reducer.handle(action, navigation.value!!)
    }

}
