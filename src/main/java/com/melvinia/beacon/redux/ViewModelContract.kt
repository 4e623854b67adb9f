package com.melvinia.beacon.redux

import androidx.lifecycle.LiveData

/**
 * Handles an intent against the current view state.
 */
interface ViewModelContract : ViewStateProvider {
  fun handle(intent: ViewIntent, viewState: ViewState)

  val events2: LiveData<ViewState>
}
