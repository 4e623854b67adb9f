package com.melvinia.beacon.redux

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

/**
 * Exposes view events and view states as LiveData, and takes intents through dispatch.
 */
abstract class BeaconViewModel : ViewModel() {

  /**
   * MediatorLiveData rather than LiveData, so a subclass can add sources that feed these streams.
   */
  abstract val viewEvents: MediatorLiveData<ViewEvent>

  abstract val viewStates: MediatorLiveData<ViewState>

  abstract fun dispatch(action: ViewIntent)
}
