/*
 * Subclasses FileProvider without changes, and its companion holds an authority string that starts
 * with a dot.
 */
package com.melvinia.beacon.internal.ui.common

import androidx.core.content.FileProvider

internal class BeaconFileProvider: FileProvider() {

    companion object {
        val authority = ".hs.beacon.attachmentsProvider"
    }
}
