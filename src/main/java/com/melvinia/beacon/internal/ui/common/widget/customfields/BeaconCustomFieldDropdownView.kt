/*
 * A dropdown popup for a custom field whose choices come from the bound field's options. bind
 * stores the options and fills data with a leading leave-blank row followed by one row per option,
 * each row holding a title and a value. showPicker shows those rows in a ListPopupWindow anchored
 * to this view. A click binds either an empty value or the chosen option's id. getLabelFromValue
 * maps a stored value back to its option label.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import android.widget.SimpleAdapter
import androidx.appcompat.widget.ListPopupWindow
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldOption
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal class BeaconCustomFieldDropdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit = { _, _ -> }
) : BeaconCustomFieldPopupView(context, attrs, defStyleAttr, dataValueChangedListener), KoinAccessor {

    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    private val TITLE: String = "title"
    private val VALUE: String = "value"

    // SimpleAdapter rows keyed by TITLE and VALUE; only TITLE is displayed, and the row position
    // is used to look up the value.
    private var data: MutableList<HashMap<String, Any>> = mutableListOf()

    private var options: List<BeaconCustomFieldOption> = emptyList()

    // Read eagerly at construction; it works because the stringResolver delegate above is
    // initialised first.
    private val CLEAR_OPTION_TITLE = stringResolver.getCustomFieldDropdownLeaveBlank()

    private fun addClearItem() {
        val item = HashMap<String, Any>()
        item[TITLE] = CLEAR_OPTION_TITLE
        // This row's value is not used, because the click handler recognises the clear row by its
        // title.
        item[VALUE] = ""

        data.add(item)
    }

    private fun addItem(beaconCustomFieldOption: BeaconCustomFieldOption) {
        val item = HashMap<String, Any>()
        item[TITLE] = beaconCustomFieldOption.label
        item[VALUE] = beaconCustomFieldOption.id

        data.add(item)
    }

    private fun bindOptions(options: List<BeaconCustomFieldOption>) {
        // Rows are appended to data without clearing it, so each call adds another clear row plus
        // every option.
        this.options = options

        addClearItem()
        options.forEach { addItem(it) }
    }

    override fun bind(beaconCustomField: BeaconCustomField) {
        super.bind(beaconCustomField)

        // The !! throws if the field has no options list.
        bindOptions(beaconCustomField.options!!)
    }

    override fun getLabelFromValue(beaconCustomFieldValue: BeaconCustomFieldValue): String {
        val option =
            this.options.firstOrNull { it.id.toString() == beaconCustomFieldValue.value }

        return option?.label ?: ""
    }

    override fun showPicker() {
        // A new popup and adapter are created on every show, and both read the current data.
        val listPopupWindow = ListPopupWindow(context)

        val simpleAdapter = SimpleAdapter(
            context,
            data,
            R.layout.hs_beacon_view_custom_field_dropdown_item,
            arrayOf(TITLE),
            intArrayOf(R.id.custom_field_dropdown_item_text)
        )

        listPopupWindow.apply {
            anchorView = this@BeaconCustomFieldDropdownView
            setAdapter(simpleAdapter)
            width = resources.getDimensionPixelSize(R.dimen.hs_beacon_custom_field_popup_dialog_width)
            setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                val title = data[position][TITLE].toString()
                val value = data[position][VALUE].toString()

                // Any row whose title equals the leave-blank text clears the value, including an
                // option with that same label.
                if (title == CLEAR_OPTION_TITLE) {
                    bindValue(emptyCustomFieldValue())
                } else {
                    bindValue(BeaconCustomFieldValue(customField.id, value))
                }

                // The popup is dismissed only after the value has been bound.
                listPopupWindow.dismiss()
            })
            show()
        }
    }
}
