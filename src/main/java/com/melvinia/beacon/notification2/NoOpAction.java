package com.melvinia.beacon.notification2;

/**
 * Action whose perform does nothing.
 */
public final class NoOpAction implements Action {

  @Override
  public void perform() {}
}
