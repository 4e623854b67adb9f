/*
 * Tests the datastore that BeaconInitProvider builds, driving it through the public Beacon calls
 * as a host app would. The tests cover login and logout, config overrides, session attributes, a
 * pre-filled form and the selected screen. Each test first starts the provider under Robolectric.
 * The datastore getter fetches the datastore again on every read, so each assertion sees the
 * instance the provider holds at that moment.
 */
package com.melvinia.beacon

import android.content.Intent
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconDatastoreTest {

    private val datastore get() = BeaconInitProvider.datastore()

    @Before
    fun startAsTheAppDoes() {
        // Runs the provider's startup as the manifest would, which sets up the datastore the tests
        // read.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
    }

    @Test
    fun `login identifies the user and logout makes a new visitor`() {
        Beacon.setBeaconId("beacon-1")
        val installId = datastore.installId
        assertTrue(datastore.isVisitor)

        Beacon.login("ada@example.com", "Ada")
        assertEquals("ada@example.com", datastore.beaconUser.email)
        assertEquals("Ada", datastore.beaconUser.name)
        assertFalse(datastore.isVisitor)

        Beacon.logout()
        assertEquals("", datastore.email)
        assertEquals("", datastore.name)
        assertTrue(datastore.isVisitor)
        // Logout draws a new install id yet keeps the beacon id that was set before login.
        assertNotEquals(installId, datastore.installId)
        assertEquals("beacon-1", datastore.beaconId)
    }

    @Test
    fun `an invalid email is not stored`() {
        // The name alone leaves the visitor state: the email is rejected, yet isVisitor is still
        // false.
        Beacon.login("not an email", "Bob")
        assertFalse(datastore.userHasEmail())
        assertFalse(datastore.isVisitor)
    }

    @Test
    fun `each override is set on its own and the contact form override keeps the api flags it leaves null`() {
        // Overrides start true, and setting one leaves the others as they were.
        datastore.overrideChatEnabled = false
        assertFalse(datastore.overrideChatEnabled)
        assertTrue(datastore.overrideDocsEnabled)
        assertTrue(datastore.overrideMessagingEnabled)

        Beacon.setConfigOverrides(BeaconConfigOverrides(docsEnabled = false, color = "#000000"))
        assertFalse(datastore.configWithOverrides.docsEnabled)
        assertEquals("#000000", datastore.configWithOverrides.display.color)
        // setConfigOverrides with chatEnabled left null resets overrideChatEnabled to true,
        // undoing the false set above.
        assertTrue(datastore.overrideChatEnabled)
        val form = BeaconContactForm(true, true, true, true, true)
        Beacon.setConfigOverrides(BeaconConfigOverrides(contactForm = form))
        assertEquals(form, datastore.contactFormOptions)
    }

    @Test
    fun `session attributes are cleaned when stored and emptied when cleared`() {
        // Of three entries only plan survives: the blank key and the key of 201 characters are
        // both dropped.
        Beacon.setSessionAttributes(mapOf("plan" to "pro", " " to "blank key", "x".repeat(201) to "long key"))
        assertEquals(mapOf("plan" to "pro"), datastore.sessionAttributes)
        datastore.clearSessionAttributes()
        assertEquals(emptyMap<String, String>(), datastore.sessionAttributes)
    }

    @Test
    fun `a prefilled form is stored whole and cleared to the empty form`() {
        val form = PreFilledForm("Ada", "Subject", "Hello", "ada@example.com", mapOf(7 to "blue"), listOf("content://a/1"))
        Beacon.setPreFilledForm(form)
        assertEquals(form, datastore.preFilledForm)
        datastore.clearPrefilledForm()
        assertEquals(emptyPreFilledForm(), datastore.preFilledForm)
    }

    @Test
    fun `a screen selector survives an intent and the datastore`() {
        val selector = BeaconScreenSelector(BeaconScreens.ARTICLE_SCREEN, listOf("article-9"))
        val intent = Intent().putExtra("screen", selector)
        assertEquals(selector, intent.getSerializableExtra("screen") as BeaconScreenSelector)
        // Before any selector is stored, the datastore gives BeaconScreenSelector.default().
        assertEquals(BeaconScreenSelector.default(), datastore.beaconSelectedScreen)
        datastore.beaconSelectedScreen = selector
        assertEquals(selector, datastore.beaconSelectedScreen)
    }
}
