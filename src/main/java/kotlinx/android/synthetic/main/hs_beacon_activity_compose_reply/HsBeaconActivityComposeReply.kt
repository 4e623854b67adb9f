// Generated-code stand-in: the view accessors that kotlin-android-extensions generated for this
// layout, one findViewById each (that compiler plugin no longer exists).
package kotlinx.android.synthetic.main.hs_beacon_activity_compose_reply

import com.melvinia.beacon.ui.R

/**
 * Looked up again on each read; throws if the id is absent from the layout.
 */
internal val android.app.Activity.touch_outside: android.view.View get() = findViewById(R.id.touch_outside)
