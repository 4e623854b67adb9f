/*
 * Hosts a loading spinner whose layout is added in onFinishInflate, which runs when this view is
 * inflated from XML, and tints the spinner with colours injected from Koin's root scope.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.ui.R

class BeaconLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAccessor {

    private val colours: BeaconColours by getKoin().rootScope.inject()

    override fun onFinishInflate() {
        super.onFinishInflate()

        inflate(context, R.layout.hs_beacon_view_loading, this)

        // The layout editor skips tinting, so the lazily injected colours are never resolved
        // there.
        if (!isInEditMode) {
            val loadingIndicator = findViewById<ProgressBar>(R.id.beacon_data_loading_view)
            loadingIndicator.applyBeaconColor(colours)
        }
    }
}
