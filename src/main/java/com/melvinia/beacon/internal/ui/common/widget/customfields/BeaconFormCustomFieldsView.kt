/*
 * Builds a vertical column of custom-field input views from a message form state and gathers their
 * current values. `render` reacts only to the Form state and passes control to
 * `renderCustomFields`. That method either creates the child views once, keyed by field id in
 * `childViews`, or clears everything and hides the container when custom fields are disabled or
 * absent. Hidden fields get no view; instead their prefilled values are cached in
 * `hiddenPrefilledCustomFields` and merged into `values()`. `areCustomFieldsValid` checks that
 * merged map for required fields with empty values.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.form.MessageFormState
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldType

internal class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr),
    KoinAccessor {

    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    /**
     * Keyed by field id. An empty map is what makes `renderCustomFields` build the views, so views
     * are created only on the first enabled render after construction or a reset.
     */
    private val childViews: MutableMap<Int, BeaconCustomFieldView> = mutableMapOf()
    /**
     * Holds values only for hidden fields, which have no view. It is refilled on every enabled
     * render, and a field seen again simply overwrites its earlier entry.
     */
    private var hiddenPrefilledCustomFields: MutableMap<BeaconCustomField, BeaconCustomFieldValue> = mutableMapOf()

    private fun addCustomFieldView(
        field: BeaconCustomField,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        prefilValue: String?
    ) {
        // Only date and dropdown get dedicated views; every other type falls back to the
        // single-value view, and each view is handed the same `dataValueChanged` callback.
        when (field.type) {
            BeaconCustomFieldType.date -> {
                BeaconCustomFieldDateView(
                    context,
                    null,
                    0,
                    dataValueChanged
                )
            }

            BeaconCustomFieldType.dropdown -> {
                BeaconCustomFieldDropdownView(
                    context,
                    null,
                    0,
                    dataValueChanged
                )
            }

            else -> {
                BeaconCustomFieldSingleView(
                    context,
                    null,
                    0,
                    dataValueChanged
                )
            }
        }.apply {
            id = ViewCompat.generateViewId()
            this@BeaconFormCustomFieldsView.addView(this)
            // The field is bound before the prefill is applied, so the prefilled value lands on a
            // view that already knows its field.
            bind(field)
            addPrefilled(this, field.id, prefilValue)
            childViews[field.id] = this
        }
    }

    private fun addPrefilled(
        fieldView: BeaconCustomFieldView,
        customFieldId: Int,
        prefilledValue: String?
    ) {
        // Null, empty or whitespace-only prefills leave the view's bound state untouched.
        if (prefilledValue.isNullOrBlank()) {
            return
        }
        fieldView.bindValue(BeaconCustomFieldValue(customFieldId, prefilledValue))
    }

    private fun cacheHiddenCustomViewsWithTheirPrefilledValue(
        hidden: List<BeaconCustomField>,
        preFilledValues: Map<Int, String>
    ) {
        // Hidden fields without a prefilled value are skipped, so they never appear in `values()`.
        hidden.forEach { customField ->
            preFilledValues[customField.id]?.let { value ->
                hiddenPrefilledCustomFields[customField] =
                    BeaconCustomFieldValue(customField.id, value)
            }
        }
    }

    private fun initViews(
        customFields: List<BeaconCustomField>,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        preFilledValues: Map<Int, String>
    ) {
        customFields.forEach { field ->
            if (!field.hidden) {
                addCustomFieldView(field, dataValueChanged, preFilledValues[field.id])
            }
        }
    }

    private fun renderCustomFields(
        customFieldsEnabled: Boolean,
        customFields: List<BeaconCustomField>,
        missingFields: List<BeaconCustomField>,
        preFilledValues: Map<Int, String>,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) {
        if (customFieldsEnabled && customFields.isNotEmpty()) {
            // Existing views are kept as they are. Later renders therefore neither rebind
            // prefilled values nor pick up a changed field list; only the missing-field errors and
            // the hidden-field cache are refreshed.
            if (childViews.isEmpty()) {
                initViews(customFields, dataValueChanged, preFilledValues)
            }

            val hiddenCustomFields = customFields.filter { it.hidden }
            cacheHiddenCustomViewsWithTheirPrefilledValue(hiddenCustomFields, preFilledValues)

            renderMissingRequiredFields(missingFields)
            show()
        } else {
            // `childViews` is cleared along with the views so the next enabled render rebuilds
            // everything from scratch.
            removeAllViews()
            childViews.clear()
            hiddenPrefilledCustomFields.clear()
            hide()
        }
    }

    private fun renderMissingRequiredFields(missingFields: List<BeaconCustomField>) {
        // A missing field with no view, such as a hidden one, is skipped by the null-safe lookup
        // and gets no error.
        if (missingFields.isNotEmpty()) {
            missingFields.forEach { field ->
                childViews[field.id]?.bindError(stringResolver.customFieldsValidationText())
            }
        }
    }

    fun areCustomFieldsValid(): Boolean {
        val values = values()

        val requiredFieldWithValue = values.filterKeys { it.required }

        // Hidden cached values count too. Example: one required field with an empty value gives
        // false, while no required fields at all gives true.
        return requiredFieldWithValue.isEmpty() || requiredFieldWithValue.all {
            it.value.value.isNotEmpty()
        }
    }

    fun render(
        state: MessageFormState,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) {
        // Non-Form states leave the views as they are. For Form, the state's own custom field
        // values take precedence, and the prefill is used only while that map is empty.
        when (state) {
            is MessageFormState.Form ->
                renderCustomFields(
                    state.formOptions.customFieldsEnabled,
                    state.customFields,
                    state.missingFields.missingRequiredCustomFields,
                    state.customFieldValues.ifEmpty { state.prefill.customFieldValues },
                    dataValueChanged
                )
            else -> {
            }
        }
    }

    fun values(): Map<BeaconCustomField, BeaconCustomFieldValue> {
        val visibleMissingCustomFields = mutableMapOf<BeaconCustomField, BeaconCustomFieldValue>()

        childViews.values.forEach {
            val fieldAndValuePair = it.getFieldAndValuePair()
            visibleMissingCustomFields[fieldAndValuePair.first] = fieldAndValuePair.second
        }

        // Hidden-field entries are merged into the same map as the visible entries, keyed by
        // field.
        hiddenPrefilledCustomFields.forEach {
            visibleMissingCustomFields[it.key] = it.value
        }

        return visibleMissingCustomFields
    }
}
