package com.melvinia.beacon.redux;

import androidx.lifecycle.LiveData;

/**
 * Handles an intent against the current view state.
 */
public interface ViewModelContract extends ViewStateProvider {
  void handle(ViewIntent intent, ViewState viewState);

  LiveData<ViewState> getEvents2();
}
