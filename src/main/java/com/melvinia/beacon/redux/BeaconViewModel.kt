package com.melvinia.beacon.redux

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

/**
 * Exposes screen events and navigation as LiveData, and takes intents through dispatch.
 */
abstract class BeaconViewModel : ViewModel() {

  abstract val screenState: MediatorLiveData<ViewEvent>

  abstract val navigation: MediatorLiveData<ViewState>

  abstract fun dispatch(view: ViewIntent)
}
