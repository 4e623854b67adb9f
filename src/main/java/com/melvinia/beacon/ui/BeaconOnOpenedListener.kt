package com.melvinia.beacon.ui

/**
 * Told by [BeaconEventLifecycleHandler] when the first Beacon screen opens.
 */
interface BeaconOnOpenedListener {
    /**
     * Called for the first Beacon screen only, not for each one opened.
     */
    fun onOpened()
}
