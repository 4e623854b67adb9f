package com.melvinia.beacon.ui

import android.content.Context
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.ui.domain.config.BeaconConfigActivity

/**
 * Opens Beacon from the host app, on the screen the config and an optional selector choose.
 */
object BeaconActivity {
    /**
     * Full package-qualified names keep these extra keys apart from any other extras in the same
     * Intent.
     */
    const val BEACON_SCREEN_KEY = "com.melvinia.beacon.ui.BEACON_SCREEN_KEY"
    const val KEY_SIGNATURE = "com.melvinia.beacon.ui.KEY_SIGNATURE"

    @JvmStatic
    fun open(context: Context) = BeaconConfigActivity.start(context)

    @JvmStatic
    fun open(context: Context, screen: BeaconScreenSelector) =
        BeaconConfigActivity.startWithScreen(context, screen)

    /**
     * For a secure beacon: the signature the host's server made for the logged-in user.
     */
    @JvmStatic
    fun openWithSignature(context: Context, signature: String) =
        BeaconConfigActivity.startWithSignature(context, signature)

    /**
     * Signature and screen together; the screen alone goes through the second open.
     */
    @JvmStatic
    fun openWithSignature(context: Context, signature: String, screen: BeaconScreenSelector) =
        BeaconConfigActivity.startWithSignatureAndScreen(context, signature, screen)
}
