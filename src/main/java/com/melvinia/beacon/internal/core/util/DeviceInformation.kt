/*
 * Gives the device's brand, model and OS version as plain strings.
 */
package com.melvinia.beacon.internal.core.util

internal interface DeviceInformation {
    fun brand(): String
    fun model(): String
    fun osVersion(): String
}
