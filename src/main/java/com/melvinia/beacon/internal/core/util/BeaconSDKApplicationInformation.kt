/*
 * Implements ApplicationInformation by returning a fixed, hard-coded version name string.
 */
package com.melvinia.beacon.internal.core.util

internal class BeaconSDKApplicationInformation: ApplicationInformation {
    override fun versionName(): String = "2.0.2"
}
