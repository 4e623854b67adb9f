/*
 * A custom-field popup view that lets the user pick a date with a platform DatePickerDialog and
 * stores it as a formatted string. Each showPicker call builds a new dialog that opens on today's
 * date. Choosing a date passes the formatted value to bindValue under the field's id, and a
 * neutral button binds an empty value instead.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.threeten.bp.LocalDateTime
import java.text.DecimalFormat

internal class BeaconCustomFieldDateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit = { _, _ -> }
) : BeaconCustomFieldPopupView(context, attrs, defStyleAttr, dataValueChangedListener), KoinAccessor {

    // Resolved lazily from the Koin root scope on first access.
    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    // Assigned only inside showPicker, so reading it before the first call throws.
    private lateinit var datePickerDialog: DatePickerDialog

    override fun showPicker() {
        // The dialog is seeded with today's month minus one, because LocalDateTime months run 1 to
        // 12 and the dialog expects 0 to 11.
        val today = LocalDateTime.now()

        datePickerDialog = DatePickerDialog(
            context,
            R.style.hs_beacon_Theme_DatePickerDialogTheme,
            DatePickerDialog.OnDateSetListener { datePicker, year, month, dayOfMonth ->
                val formatter = DecimalFormat("00")
                // DatePicker months are zero-based
                val dateValue = String.format(
                    resources.getString(R.string.hs_beacon_custom_field_date),
                    formatter.format(year.toLong()),
                    formatter.format(month.toLong() + 1),
                    formatter.format(dayOfMonth.toLong())
                )
                // customField comes from the superclass and is set by bind, which has to run
                // before the picker can be used.
                bindValue(BeaconCustomFieldValue(customField.id, dateValue))
            }, today.year, today.monthValue - 1, today.dayOfMonth
        )

        datePickerDialog.apply {
            // The neutral button clears the selected date
            setButton(DialogInterface.BUTTON_NEUTRAL, stringResolver.getDiscard(), { dialog, which ->
                bindValue(emptyCustomFieldValue())
            })

            show()
        }
    }
}
