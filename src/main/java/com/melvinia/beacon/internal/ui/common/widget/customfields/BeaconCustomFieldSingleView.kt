/*
 * A custom field the user types into directly, configured by field type. bind sets the hint and
 * chooses the keyboard and layout: text, number or multi-line. It also attaches an
 * after-text-changed handler. On each edit that handler rebuilds the value from the text and
 * passes it to dataValueChangedListener. bindValue fills in a stored value without notifying the
 * listener itself, and getFieldAndValuePair reads back the latest value for the form.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
import android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
import android.text.InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
import android.util.AttributeSet
import android.view.Gravity.LEFT
import android.view.Gravity.TOP
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal class BeaconCustomFieldSingleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, KoinAccessor {

    /**
     * Assigned in bind; bindValue does not read it, but getFieldAndValuePair and the text handler
     * do.
     */
    private lateinit var customField: BeaconCustomField

    private val inputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText by lazy { findViewById<EditText>(R.id.custom_field_text) }
    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    /**
     * Holds the empty value until either bindValue or an edit replaces it.
     */
    private var customFieldValue: BeaconCustomFieldValue = emptyCustomFieldValue()

    init {
        inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
    }

    private fun bindName(field: BeaconCustomField) {
        inputLayout.hint = if (field.required) stringResolver.onCustomFieldsRequired(field.name) else field.name
    }

    private fun resetError() {
        inputLayout.error = null
    }

    override fun bind(field: BeaconCustomField) {
        customField = field
        bindName(customField)

        // Any other field type keeps whatever input type the single-line layout defines.
        when (field.type) {
            BeaconCustomFieldType.singleline -> editText.inputType =
                TYPE_CLASS_TEXT
            BeaconCustomFieldType.number -> editText.inputType =
                TYPE_CLASS_NUMBER
            // Multi-line text adds sentence capitalisation and a long-message variation. Its line
            // count and maximum length both come from integer resources. Gravity pins text to the
            // top-left so short text does not sit centred in the taller box.
            BeaconCustomFieldType.multiline -> editText.apply {
                inputType = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_MULTI_LINE or
                    TYPE_TEXT_FLAG_CAP_SENTENCES or
                    TYPE_TEXT_VARIATION_LONG_MESSAGE
                setLines(resources.getInteger(R.integer.hs_beacon_message_number_of_lines))
                filters = arrayOf(InputFilter.LengthFilter(resources.getInteger(R.integer.hs_beacon_message_multi_line_length)))
                gravity = TOP or LEFT
            }
            else -> {}
        }

        // Each change builds a fresh value from the field id and the current text. For example,
        // typing "42" into a number field gives BeaconCustomFieldValue(id, "42").
        editText.afterTextChanged {
            customFieldValue = BeaconCustomFieldValue(customField.id, it.toString())
            // Clears the error once there is text; deleting everything does not bring the error
            // back.
            if (editText.text.isNotEmpty()) resetError()

            dataValueChangedListener.invoke(customField, customFieldValue)
        }
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        this.customFieldValue = customFieldValue

        // Replaces the text with the given value. The empty check below uses the text after the
        // replacement.
        editText.text = customFieldValue.value.toSpannableStringBuilder()
        if (editText.text.isNotEmpty()) resetError()
    }

    override fun getFieldAndValuePair() = Pair(customField, customFieldValue)
}
