package com.melvinia.beacon.internal.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * The search field: while it holds text it shows a clear icon at its end, and a tap on that icon
 * empties it.
 */
internal class ClearableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // A drawable id of 0 removes the icon once the field is empty.
        val clear = if (text.isNullOrEmpty()) 0 else android.R.drawable.ic_menu_close_clear_cancel
        // This sets all four drawables at once, clearing any start, top or bottom icon.
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, clear, 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Relative order is start, top, end, bottom, so index 2 is the end icon.
        val clear = compoundDrawablesRelative[2]
        // The hit area is measured from the right edge. With width 600, paddingEnd 24 and a
        // 48-wide icon, a release at x ≥ 528 clears the field. Only ACTION_UP is taken, so down
        // and move events still reach super.
        if (clear != null && event.action == MotionEvent.ACTION_UP && event.x >= width - paddingEnd - clear.bounds.width()) {
            text?.clear()
            return true
        }
        return super.onTouchEvent(event)
    }
}
