/*
 * Reads the brand, the model and the Android release string from Build.
 */
package com.melvinia.beacon.internal.core.util

import android.os.Build

internal class AndroidDeviceInformation : DeviceInformation {
    override fun brand(): String = Build.BRAND
    override fun model(): String = Build.MODEL
    override fun osVersion(): String = Build.VERSION.RELEASE
}
