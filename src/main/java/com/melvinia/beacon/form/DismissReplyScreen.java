/*
 * Stateless view event used through one shared instance, since the constructor is private.
 */
package com.melvinia.beacon.form;

import com.melvinia.beacon.redux.ViewEvent;

public final class DismissReplyScreen implements ViewEvent {
  public static final DismissReplyScreen INSTANCE = new DismissReplyScreen();

  private DismissReplyScreen() {}
}
