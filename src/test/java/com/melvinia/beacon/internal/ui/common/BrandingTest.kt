/*
 * Checks that ConfigBeaconColours and BeaconStrings take the primary colour, the colours derived
 * from it and the labels from the BeaconConfig stored in BeaconPreferences. Without a stored
 * config they fall back to the SDK's own resources. The first test writes the config before it
 * builds the readers. The second writes nothing, so it relies on no config from the other test
 * being visible.
 */
package com.melvinia.beacon.internal.ui.common

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrandingTest {

    private val context = RuntimeEnvironment.getApplication()
    private val datastore = BeaconPreferences(context)

    @Test
    fun `a valid config's colour and labels win over the SDK's own`() {
        datastore.config = BeaconConfig("b1", "Beacon", display = Display("#F5E663", false), labels = Labels(suggestedForYou = "Popular answers"))

        val colours = ConfigBeaconColours(context, datastore)
        assertEquals(Color.parseColor("#F5E663"), colours.primaryColor)
        // The status bar colour is only checked to have a lower red channel than the primary, not
        // an exact value.
        assertTrue(Color.red(colours.statusBarColor) < Color.red(colours.primaryColor))
        // With this primary colour, the dark toolbar text resource is chosen. The default primary
        // in the next test gets the light one.
        assertEquals(ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark), colours.toolbarTextColor)
        assertEquals("Popular answers", BeaconStrings(context, datastore).suggestedForYou())
    }

    @Test
    fun `without a valid config the defaults show`() {
        // No config is stored here, so colours and labels come from R.color and the string
        // resources.
        val colours = ConfigBeaconColours(context, datastore)
        assertEquals(ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary), colours.primaryColor)
        assertEquals(ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_light), colours.toolbarTextColor)
        assertEquals("Suggested for you", BeaconStrings(context, datastore).suggestedForYou())
    }
}
