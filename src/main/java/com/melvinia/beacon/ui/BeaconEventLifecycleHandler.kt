/*
 * Filters activities by class name prefix and keeps one counter that only the create and destroy
 * callbacks change, turning it into opened and closed events; the other callbacks do nothing, and
 * a null listener skips its event.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Listens to activity lifecycle callbacks and counts the Beacon activities.
 *
 * Fires "Beacon opened" when the first Beacon activity is created
 * and "Beacon closed" when the last one is destroyed.
 */
class BeaconEventLifecycleHandler(
  private val onOpenedListener: BeaconOnOpenedListener?,
  private val onClosedListener: BeaconOnClosedListener?
) : Application.ActivityLifecycleCallbacks {
  /**
   * Number of matching activities created and not yet destroyed; 0 means none are open.
   */
  private var created = 0
  private val UI_PACKAGE = "com.melvinia.beacon.ui"
  private val INTERNAL_PACKAGE = "com.melvinia.beacon.internal"

  private fun beaconClosed() {
    onClosedListener?.onClosed()
  }

  private fun beaconOpened() {
    onOpenedListener?.onOpened()
  }

  private fun isBeaconActivity(activity: Activity?): Boolean {
    return activity != null
      && (activity.localClassName.startsWith(UI_PACKAGE)
        || activity.localClassName.startsWith(INTERNAL_PACKAGE))
  }

  override fun onActivityCreated(
    activity: Activity,
    savedInstanceState: Bundle?
  ) {
    if (isBeaconActivity(activity)) {
      // Checked before the increment, so only the step from 0 to 1 fires; a second Beacon activity
      // sees 1 and fires nothing.
      if (created == 0) {
        beaconOpened()
      }

      created += 1
    }
  }

  override fun onActivityDestroyed(activity: Activity) {
    if (isBeaconActivity(activity)) {
      // Checked before the decrement, so the event fires only on the step from 1 to 0.
      if (created == 1) {
        beaconClosed()
      }

      created -= 1
    }
  }

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {}

  override fun onActivitySaveInstanceState(
    activity: Activity,
    outState: Bundle
  ) {}
}
