/*
 * Derives the Beacon colour set from one primary colour. init takes that colour from the config's
 * display colour when the config is valid, and from a default colour resource otherwise. Each
 * assignment to primaryColor, that one included, recomputes the status bar and toolbar text
 * colours, which other code can only read.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.ui.extensions.isLuminanceMoreThanVisualThreshold
import com.melvinia.beacon.internal.ui.extensions.parseColor
import com.melvinia.beacon.ui.R

internal class ConfigBeaconColours(private val context: Context, datastore: BeaconDatastore) : BeaconColours {

    /**
     * The 0 initializer does not run the setter; the derived colours are first filled when init
     * assigns primaryColor.
     */
    override var primaryColor: Int = 0
        set(value) {
            field = value
            statusBarColor = darkenColor(value)
            toolbarTextColor = resolveToolbarTextColor(value)
        }

    override var toolbarTextColor: Int = 0
        private set

    override var statusBarColor: Int = 0
        private set

    init {
        val response = datastore.configWithOverrides
        primaryColor = if (response.isValid) {
            response.display.color.parseColor()
        } else {
            ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary)
        }
    }

    private fun resolveToolbarTextColor(color: Int): Int {
        // A true result picks the hs_beacon_toolbar_text_dark resource, and anything else picks
        // the light one.
        val toolbarTextColorRes = if (color.isLuminanceMoreThanVisualThreshold()) {
            R.color.hs_beacon_toolbar_text_dark
        } else {
            R.color.hs_beacon_toolbar_text_light
        }

        return ContextCompat.getColor(context, toolbarTextColorRes)
    }

    /**
     * Subtracts reducePercentage (30) from each RGB channel as a fixed amount and keeps alpha;
     * channels 255, 100, 20 become 225, 70, 0, because results below floorMin are clamped to it.
     */
    private fun darkenColor(color: Int): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val alpha = Color.alpha(color)

        val floorMin = 0
        val reducePercentage = 30

        val newRed = red - reducePercentage
        val newGreen = green - reducePercentage
        val newBlue = blue - reducePercentage

        return Color.argb(
            alpha,
            if (newRed < floorMin) floorMin else newRed,
            if (newGreen < floorMin) floorMin else newGreen,
            if (newBlue < floorMin) floorMin else newBlue
        )
    }
}
