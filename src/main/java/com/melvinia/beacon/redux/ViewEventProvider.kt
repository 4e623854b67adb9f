/*
 * Gives access to a view model's view events as a SingleLiveEvent.
 */
package com.melvinia.beacon.redux

interface ViewEventProvider {
  val viewEvents: SingleLiveEvent<ViewEvent>
}
