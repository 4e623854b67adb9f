package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.melvinia.beacon.ui.R

/**
 * An extension of AppCompatButton whose enabled state only changes its background.
 *
 * When disabled it looks disabled, but its actual enabled state is left untouched, so it stays clickable.
 */
class ClickableDisabledButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    /**
     * super.setEnabled is never called, so the button keeps its real enabled state and still
     * receives clicks. Only the background shows the disabled look.
     */
    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            setBackgroundResource(R.drawable.hs_beacon_button_default)
        } else {
            // A flat colour replaces the default drawable while disabled. Enabling again restores
            // the drawable resource.
            setBackgroundColor(resources.getColor(R.color.hs_beacon_button_disabled_bg))
        }
    }
}
