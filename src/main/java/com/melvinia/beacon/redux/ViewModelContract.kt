/*
 * Handles an intent given the previous state, and exposes view states.
 */
package com.melvinia.beacon.redux

import androidx.lifecycle.LiveData

interface ViewModelContract : ViewEventProvider {
  fun handle(action: ViewIntent, previousState: ViewState)

  val viewStates: LiveData<ViewState>
}
