package com.melvinia.beacon.navigation;

import android.app.Activity;

/**
 * Binds to the current Activity; callers pair attach with detach.
 */
public interface ActivityTracker {

  void attach(Activity activity);

  void attachWithAnimation(Activity activity, boolean animate);

  boolean isAttached();

  void detach(Activity activity);
}
