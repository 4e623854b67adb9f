/*
 * Opens BeaconSendMessageActivity for a visitor, after BeaconInitProvider has started and the
 * beacon's config has been fetched through the Koin graph's BeaconApi. It types an incomplete
 * email and expects the validation message without any send. It then checks that the toolbar's
 * navigation icon is not the close icon.
 */
package com.melvinia.beacon.internal.ui.domain.message

import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.analytics.KoinStarter
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.eventually
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendMessageScreenTest {

    @Test
    fun `a visitor's form flags a bad email as it is typed, under an up arrow when opened over the docs`() {
        StandIn.pointSdkAtIt()
        val koin = Robolectric.setupContentProvider(BeaconInitProvider::class.java).let { KoinStarter.getApplication()!!.koin }
        Beacon.setBeaconId("stand-in-beacon")
        // Fetched before the activity is built, so the form reads a config that is already at
        // hand.
        runBlocking { koin.get<BeaconApi>().fetchConfig() }

        val screen = Robolectric.buildActivity(BeaconSendMessageActivity::class.java).setup().get()
        val email = screen.findViewById<TextInputLayout>(R.id.message_email_input_layout)
        // The field shows only once the form has loaded, so the test waits for it before typing.
        assertTrue(eventually({ email.isShown }) { it })
        // requestFocus returns whether the field took focus, which typing into it needs here.
        assertTrue("the email field takes focus", email.editText!!.requestFocus())
        email.editText!!.setText("ada@")

        // The error comes from typing alone, with no send clicked.
        assertEquals(koin.get<BeaconStrings>().emailValidationMessage(), eventually({ email.error }) { it != null })
        // The stand-in's docs are on, so the form stands over them and goes back up to them.
        assertNotEquals(R.drawable.hs_beacon_ic_close, shadowOf(screen.toolbar!!.navigationIcon).createdFromResId)
    }
}
