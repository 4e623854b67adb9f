/*
 * Abstract base for a custom field whose value is chosen from a picker rather than typed.
 * Subclasses supply showPicker and can override getLabelFromValue. bind must run first: it stores
 * the field, sets the hint and routes taps on the whole view, the input layout and the text box to
 * showPicker. bindValue then stores the chosen value, shows its label and reports the pair to
 * dataValueChangedListener.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal abstract class BeaconCustomFieldPopupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, KoinAccessor {

    /**
     * Set only by bind. Reading it earlier (in bindValue or getFieldAndValuePair) throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var customField: BeaconCustomField

    /**
     * Looked up lazily, so the first access happens after the inflate in init has added these
     * children.
     */
    private val inputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText by lazy { findViewById<EditText>(R.id.custom_field_popup_text) }
    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    /**
     * Stays the empty value until bindValue runs, so getFieldAndValuePair can return a field with
     * no chosen value.
     */
    private var customFieldValue: BeaconCustomFieldValue = emptyCustomFieldValue()

    init {
        inflate(context, R.layout.hs_beacon_view_custom_field_popup, this)
    }

    // Opens the picker from which the user chooses this field's value.
    abstract fun showPicker()

    private fun applyStrings() {
        inputLayout.hint = stringResolver.getCustomFieldSelectOption()
    }

    /**
     * Sets a generic hint when the framework calls this. bindName later overwrites it with the
     * field name.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        applyStrings()
    }

    private fun bindName(field: BeaconCustomField) {
        // Required fields show the name wrapped by the resolver's required-field string; optional
        // fields show the bare name.
        inputLayout.hint = if (field.required) stringResolver.onCustomFieldsRequired(field.name) else field.name
    }

    /**
     * Returns the raw value by default; subclasses can override this to show a readable label
     * instead.
     */
    open fun getLabelFromValue(beaconCustomFieldValue: BeaconCustomFieldValue): String {
        return beaconCustomFieldValue.value
    }

    private fun bindValueLabel(beaconCustomFieldValue: BeaconCustomFieldValue) {
        val label = getLabelFromValue(beaconCustomFieldValue)
        editText.text = SpannableStringBuilder(label)
        // An empty label leaves any existing error visible; only a non-empty choice clears it.
        if (label.isNotEmpty()) resetError()
    }

    private fun resetError() {
        inputLayout.error = null
    }

    override fun bind(beaconCustomField: BeaconCustomField) {
        customField = beaconCustomField
        setOnClickListener { showPicker() }
        inputLayout.setOnClickListener { showPicker() }
        editText.setOnClickListener { showPicker() }
        bindName(customField)
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    /**
     * Depends on bind having run first, because the listener call reads customField.
     */
    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        this.customFieldValue = customFieldValue
        bindValueLabel(customFieldValue)
        dataValueChangedListener.invoke(customField, customFieldValue)
    }

    /**
     * Returns the most recent value given to bindValue, not anything typed, since the text box
     * only opens the picker.
     */
    override fun getFieldAndValuePair() = Pair(customField, customFieldValue)
}
