package com.melvinia.beacon.example

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.texts
import com.melvinia.beacon.ui.BeaconActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A host app's part, run under Robolectric against the stand-in server: the app starts (so the
 * SDK's provider runs), sets its beacon id and opens Beacon; Android starts each screen the SDK
 * asks for, and the example prints the one that stays open and the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    @Test
    fun `a host app opens Beacon`() {
        StandIn.pointSdkAtIt()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)

        Beacon.setBeaconId("stand-in-beacon")
        val hostScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
        BeaconActivity.open(hostScreen)

        var screen: Activity = hostScreen
        // Follows the chain of screens: each one is built from the intent the previous one
        // started, until a screen starts nothing.
        var next = shadowOf(hostScreen).nextStartedActivity
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, next).setup().get()
            // Cleared so the loop ends with this screen if it starts nothing within the wait
            // below.
            next = null
            // Waits up to 100 rounds of 50 ms, about 5 s, for the screen to start another one or
            // to show more than two texts.
            for (wait in 1..100) {
                shadowOf(Looper.getMainLooper()).idle()
                next = shadowOf(screen).nextStartedActivity
                if (next != null || texts(screen.window.decorView).size > 2) break
                Thread.sleep(50)
            }
        }
        val shown = texts(screen.window.decorView)
        println("Beacon opened ${screen.javaClass.simpleName}")
        shown.forEach { println("  $it") }
        assertTrue(shown.isNotEmpty())
    }
}
