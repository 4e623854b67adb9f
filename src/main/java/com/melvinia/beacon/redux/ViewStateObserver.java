/*
 * Gets a new ViewState through onAction and a ViewEvent through onScreenChanged.
 */
package com.melvinia.beacon.redux;

public interface ViewStateObserver {
  void onAction(ViewState viewState);

  void onScreenChanged(ViewEvent viewEvent);
}
