package com.melvinia.beacon.form;

import com.melvinia.beacon.redux.ViewEvent;

/**
 * Asks the screen to open the file selector. Stateless singleton event; compare it by identity.
 */
public final class OpenFileSelector implements ViewEvent {
  /**
   * The only instance. The private constructor below prevents any others.
   */
  public static final OpenFileSelector INSTANCE = new OpenFileSelector();

  private OpenFileSelector() {}
}
