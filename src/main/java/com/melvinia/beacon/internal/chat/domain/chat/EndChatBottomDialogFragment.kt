/*
 * Shows a bottom sheet with a header and one button, both given their text from the injected
 * strings. A tap dismisses the sheet and tells the host activity that the customer confirmed. This
 * fragment calls only onEndChatConfirmed; the listener's other methods are left to the host.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * Asks the customer to confirm ending the running chat; the screen that shows it is the listener.
 */
internal class EndChatBottomDialogFragment : BottomSheetDialogFragment(), KoinAccessor {

    /**
     * The host activity implements this; it is found by casting the activity when the button is
     * tapped, and nothing happens if the cast fails.
     */
    interface EndChatDialogListener {
        fun onChatEnded()
        fun onEndChatConfirmed()
        fun onDataChanged()
    }

    /**
     * Resolved lazily from Koin on first access, which happens in onCreateView.
     */
    private val stringResolver: BeaconStrings by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.hs_beacon_dialog_end_chat, container, false).apply {
            findViewById<TextView>(R.id.endChatDialogHeader).text = stringResolver.getChatEndChatDialogHeader()
            findViewById<Button>(R.id.endChatDialogButton).apply {
                text = stringResolver.endChatLabel()
                setOnClickListener {
                    dismiss()
                    // The chat screen asks its reducer to end the chat.
                    (activity as? EndChatDialogListener)?.onEndChatConfirmed()
                }
            }
        }

    companion object {
        /**
         * Takes no arguments; the sheet needs no state from its caller.
         */
        fun newInstance() = EndChatBottomDialogFragment()
    }
}
