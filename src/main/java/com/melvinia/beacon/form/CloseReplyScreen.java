/*
 * View event carrying one hasDraft flag, with value-based equality so that two events with the
 * same flag are equal.
 */
package com.melvinia.beacon.form;

import com.melvinia.beacon.redux.ViewEvent;

public final class CloseReplyScreen implements ViewEvent {
  private final boolean hasDraft;

  public CloseReplyScreen(boolean hasDraft) {
    this.hasDraft = hasDraft;
  }

  public final boolean getHasDraft() {
    return this.hasDraft;
  }

  public boolean equals(Object obj) {
    return this == obj || ((obj instanceof CloseReplyScreen) && this.hasDraft == ((CloseReplyScreen) obj).hasDraft);
  }

  public int hashCode() {
    // Maps true to 1 and false to 0, which matches equals comparing only this flag.
    return this.hasDraft ? 1 : 0;
  }

  public String toString() {
    return "CloseReplyScreen(hasDraft=" + this.hasDraft + ")";
  }
}
