package com.melvinia.beacon.internal.ui.common

/**
 * The beacon's colours: the primary one from its config, with the status bar and toolbar text
 * colours that go with it.
 */
internal interface BeaconColours {
    /**
     * Only primaryColor is writable. The toolbar text and status bar colours are read-only.
     */
    var primaryColor: Int
    val toolbarTextColor: Int
    val statusBarColor: Int
}
