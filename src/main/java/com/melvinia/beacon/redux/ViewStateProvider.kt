package com.melvinia.beacon.redux

/**
 * Supplies view events as a SingleLiveEvent.
 */
interface ViewStateProvider {
  val stateFlow: SingleLiveEvent<ViewEvent>
}
