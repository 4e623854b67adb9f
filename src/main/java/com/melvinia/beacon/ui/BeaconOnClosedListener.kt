package com.melvinia.beacon.ui

/**
 * Told by [BeaconEventLifecycleHandler] when the last Beacon screen closes.
 */
interface BeaconOnClosedListener {
    /**
     * Called once all Beacon screens are closed, not for each one.
     */
    fun onClosed()
}
