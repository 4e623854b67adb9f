/*
 * Checks that starting BeaconInitProvider leaves a Koin graph in which every root-scope definition
 * resolves, a BeaconViewModel is registered under each Screen name, and the datastore is shared.
 */
package com.melvinia.beacon

import com.melvinia.beacon.analytics.KoinStarter
import com.melvinia.beacon.analytics.Screen
import com.melvinia.beacon.redux.BeaconViewModel
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner

/** The SDK starting as a host app starts it: the manifest's provider builds the datastore and the graph. */
@RunWith(RobolectricTestRunner::class)
class SdkStartTest {

    @Test
    fun `the host app's start builds the whole Koin graph and a view model for each screen`() {
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        val koin = KoinStarter.getApplication()!!.koin
        // Resolves each definition by its primary type and qualifier, so any definition that
        // cannot be built fails the test.
        koin.rootScope.beanRegistry.getAllDefinitions().forEach { definition ->
            assertNotNull(definition.toString(), koin.get<Any>(definition.primaryType, definition.qualifier, null))
        }
        Screen.values().forEach { screen ->
            assertNotNull(screen.name, koin.get<BeaconViewModel>(named(screen.name)))
        }
        // Koin must hand back the very instance the provider holds, not a second datastore.
        assertSame(BeaconInitProvider.datastore(), koin.get<BeaconDatastore>())
    }
}
