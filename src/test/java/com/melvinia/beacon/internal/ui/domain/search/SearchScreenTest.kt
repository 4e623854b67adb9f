/*
 * Opens BeaconSearchActivity, types a query and sends one hardware Enter as a key down followed by
 * a key up. It then counts whole-list refreshes on the results adapter. A count of one means the
 * down and up together start a single search, not one search per key event.
 */
package com.melvinia.beacon.internal.ui.domain.search

import android.view.KeyEvent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.StandIn
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {

    @Test
    fun `a hardware Enter in the search field starts one search`() {
        StandIn.pointSdkAtIt()
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        Beacon.setBeaconId("stand-in-beacon")
        val screen = Robolectric.buildActivity(BeaconSearchActivity::class.java).setup().get()
        var resets = 0
        // Only onChanged, the whole-list refresh, is counted. Range notifications, such as inserts
        // of a loaded page, do not call it.
        screen.findViewById<RecyclerView>(R.id.beacon_data_recycler_view).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { resets++ }
        })

        val field = screen.findViewById<EditText>(R.id.search_view)
        field.setText("password")
        // Both halves of the key press are dispatched, as a keyboard sends them.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))

        // Each search clears the list before it asks for the first page.
        assertEquals(1, resets)
    }
}
