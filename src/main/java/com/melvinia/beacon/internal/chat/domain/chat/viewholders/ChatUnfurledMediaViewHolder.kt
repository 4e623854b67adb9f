/*
 * Renders an agent's unfurled link preview. bind sets the title and description, then picks the
 * bubble background from the neighbouring messages through the base-class helper. Unlike the agent
 * event row, it never touches an author name or avatar; only the bubble shape changes.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.chat.model.ChatUnfurledMediaUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_chat_agent_unfurled_media.view.*

internal class ChatUnfurledMediaViewHolder(override val containerView: View) :
    BaseChatViewHolder<ChatUnfurledMediaUi>(containerView), LayoutContainer {

  override fun bind(event: ChatUnfurledMediaUi) {
    containerView.chatItemUnfurledTitle.text = event.title
    containerView.chatItemUnfurledDescription.text = event.description

    bindSpacing(event.isPreviousMessageFromSameAuthor, event.isNextMessageFromSameAuthor)
  }

  private fun bindSpacing(
    isPreviousMessageFromSameAuthor: Boolean,
    isNextMessageFromSameAuthor: Boolean
  ) {
    // The first callback styles a continuation bubble, using the middle shape when the next
    // message also comes from this author. The second callback sets the initial shape that is used
    // for the first message from a new author.
    setupViewDependingOnPreviousMessage(
        containerView.chatItemRootContainer,
        isPreviousMessageFromSameAuthor,
        { applyBubbleStyle(isNextMessageFromSameAuthor) },
        {
          containerView.chatItemBubble.background = ContextCompat.getDrawable(
              containerView.chatItemRootContainer.context,
              R.drawable.hs_beacon_agent_chat_initial_bubble_bg
          )
        }
    )
  }

  private fun applyBubbleStyle(isMiddleBubble: Boolean) {
    if (isMiddleBubble) {
      with(containerView) {
        chatItemBubble.background = ContextCompat.getDrawable(
            chatItemRootContainer.context,
            R.drawable.hs_beacon_agent_chat_middle_bubble_bg
        )
      }
    } else {
      with(containerView) {
        chatItemBubble.background = ContextCompat.getDrawable(
            chatItemRootContainer.context,
            R.drawable.hs_beacon_agent_chat_normal_bubble_bg
        )
      }
    }
  }
}
