package com.melvinia.beacon.redux;

/**
 * Supplies view events as a SingleLiveEvent.
 */
public interface ViewStateProvider {
  SingleLiveEvent<ViewEvent> getStateFlow();
}
