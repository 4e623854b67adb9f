package com.melvinia.beacon.redux;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Exposes screen events and navigation as LiveData, and takes intents through dispatch.
 */
public abstract class BeaconViewModel extends ViewModel {

  public abstract MediatorLiveData<ViewEvent> getScreenState();

  public abstract MediatorLiveData<ViewState> getNavigation();

  public abstract void dispatch(ViewIntent view);
}
