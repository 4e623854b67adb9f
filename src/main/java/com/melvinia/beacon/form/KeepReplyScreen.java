package com.melvinia.beacon.form;

import com.melvinia.beacon.redux.ViewEvent;

/**
 * Stateless singleton event; compare it by identity.
 */
public final class KeepReplyScreen implements ViewEvent {
  public static final KeepReplyScreen INSTANCE = new KeepReplyScreen();

  private KeepReplyScreen() {}
}
