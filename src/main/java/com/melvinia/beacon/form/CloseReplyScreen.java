package com.melvinia.beacon.form;

import com.melvinia.beacon.redux.ViewEvent;

/**
 * Carries whether a draft exists when the reply screen closes.
 */
public final class CloseReplyScreen implements ViewEvent {
  private final boolean hasDraft;

  public CloseReplyScreen(boolean z) {
    this.hasDraft = z;
  }

  public final boolean getHasDraft() {
    return this.hasDraft;
  }

  public boolean equals(Object obj) {
    return this == obj || ((obj instanceof CloseReplyScreen) && this.hasDraft == ((CloseReplyScreen) obj).hasDraft);
  }

  /**
   * Returns 1 for true and 0 for false, so equal instances hash the same.
   */
  public int hashCode() {
    boolean z = this.hasDraft;
    if (z) {
      return 1;
    }
    return z ? 1 : 0;
  }

  public String toString() {
    return "CloseReplyScreen(hasDraft=" + this.hasDraft + ")";
  }
}
