package com.melvinia.beacon.internal.ui.common.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.ui.extensions.resetIfNotEmpty

/**
 * A [TextWatcher] that's designed to trigger a function only when the EditText's state is focus
 *
 * When it's not focused, this TextWatcher will do nothing
 *
 * Validations and other similar actions that should be run only when the user is interacting with the
 * EditText or its parent [TextInputLayout] can safely run this TextWatcher.
 */
class FocusBasedTextWatcher(
    private val editText: EditText,
    private val parentInputLayout: TextInputLayout,
    private val validationEvent: () -> Unit
) : TextWatcher {

    /**
     * Text set in code while the field is unfocused, such as restored or prefilled input, triggers
     * no validation and clears no error.
     */
    override fun afterTextChanged(text: Editable) {
        when (editText.hasFocus()) {
            true -> validateAndReset(text)
            else -> { } // No need to validate or remove errors when the field does not have Focus
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Validation runs before the reset, so an error raised by validationEvent can still be cleared
     * by resetIfNotEmpty when text is present.
     */
    private fun validateAndReset(text: Editable) {
        validationEvent.invoke()
        parentInputLayout.resetIfNotEmpty(text)
    }
}
