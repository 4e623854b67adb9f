package com.melvinia.beacon.notification2;

/**
 * A single parameterless operation run for its side effect.
 */
public interface Action {

  void perform();
}
