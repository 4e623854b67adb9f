/*
 * Contract for reading a version name string; BeaconSDKApplicationInformation supplies the
 * implementation.
 */
package com.melvinia.beacon.internal.core.util

internal interface ApplicationInformation {
    fun versionName(): String
}
