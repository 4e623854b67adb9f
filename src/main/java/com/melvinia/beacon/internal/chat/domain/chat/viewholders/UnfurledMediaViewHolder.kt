/*
 * Binds an unfurled link preview: title, description and author-grouping layout, with its views
 * looked up once at construction instead of on every bind.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.melvinia.beacon.internal.chat.model.ChatUnfurledMediaUi
import com.melvinia.beacon.ui.R

internal class UnfurledMediaViewHolder(view: View) : BaseChatViewHolder<ChatUnfurledMediaUi>(view) {
  private val titleView: TextView = view.findViewById(R.id.chatItemUnfurledTitle)
  private val descriptionView: TextView = view.findViewById(R.id.chatItemUnfurledDescription)
  private val rootContainer: ViewGroup = view.findViewById(R.id.chatItemRootContainer)

  override fun bind(event: ChatUnfurledMediaUi) {
    titleView.text = event.title
    descriptionView.text = event.description
    // No status branch here, so only the grouping layout depends on the previous message.
    setupViewDependingOnPreviousMessage(rootContainer, event.isPreviousMessageFromSameAuthor)
  }
}
