/*
 * Base for reducers that own a state LiveData and a SingleLiveEvent for events and expose both
 * through ViewModelContract.
 */
package com.melvinia.beacon.redux

import androidx.lifecycle.MutableLiveData

abstract class StateEventViewModel : ViewModelContract {
    private val stateLiveData = MutableLiveData<ViewState>()
    private val eventLiveData = SingleLiveEvent<ViewEvent>()

    override val viewEvents: SingleLiveEvent<ViewEvent>
        get() = eventLiveData

    override val viewStates: MutableLiveData<ViewState>
        get() = stateLiveData

    fun getStateData(): MutableLiveData<ViewState> = stateLiveData

    open fun postViewEvent(viewEvent: ViewEvent) {
        // postValue works from any thread; LiveData then calls setValue on the main thread, which
        // runs SingleLiveEvent's override and marks the event pending; several posts before that
        // keep only the last.
        eventLiveData.postValue(viewEvent)
    }

    open fun postViewState(viewState: ViewState) {
        stateLiveData.postValue(viewState)
    }
}
