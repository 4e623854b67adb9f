/*
 * Shows a chat event as a single line of text by placing its body in the row's text view, which is
 * looked up again on every bind.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class LineItemViewHolder(
    override val containerView: View
) : BaseChatViewHolder<ChatEventUi>(containerView),
    LayoutContainer {
    override fun bind(event: ChatEventUi) {
        val eventText = containerView.findViewById<AppCompatTextView>(R.id.chatItemLineItemText)
        eventText.text = event.body
    }
}
