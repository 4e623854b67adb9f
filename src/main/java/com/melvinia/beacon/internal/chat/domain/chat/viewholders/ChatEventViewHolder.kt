/*
 * Renders one agent or system chat event row: either animated typing dots or linkified message
 * text, then the author's name or avatar, then a bubble shape and top spacing chosen from the
 * neighbouring messages. bind runs these three steps in that order. The spacing step can hide the
 * name and avatar that the author step just set, so it must stay last. Each branch sets visibility
 * both ways because a recycled holder keeps whatever state the previous row left on its views.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.chat.extensions.applyLoopingAnimatedVectorDrawable
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.ui.extensions.changeMarginTop
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_chat_agent_message.view.*

internal class ChatEventViewHolder(override val containerView: View) :
    BaseChatViewHolder<ChatEventUi>(containerView), LayoutContainer {

  override fun bind(event: ChatEventUi) {
    // Typing events show only the loading dots and any other type shows the body; each path hides
    // the other view so a reused row never shows both.
    if (event.type == ChatEventType.isTypingMessage) {
      showTypingIndicator()
    } else {
      bindMessageText(event.body)
    }

    bindAuthor(event.author)
    bindMessageSpacing(event)
  }

  // After a line item the row keeps its avatar and drops its top margin to zero. Otherwise the
  // base-class helper gets the same-author flag and two callbacks: one styles a continuation
  // bubble, the other the first bubble from a new author.
  private fun bindMessageSpacing(event: ChatEventUi) {
    if (event.isPreviousMessageLineItem) {
      containerView.chatItemAuthorAvatar.show()
      containerView.chatItemRootContainer.changeMarginTop(0F)
    } else {
      setupViewDependingOnPreviousMessage(
          containerView.chatItemRootContainer,
          event.isPreviousMessageFromSameAuthor,
          { applyBubbleStyle(event.eventIsNextMessageFromSameAuthor) },
          ::previousMessageFromDifferentAuthor
      )
    }
  }

  // Continuation bubbles drop the author label and avatar, using hide() for the name but
  // invisible() for the avatar. A following message from the same author selects the middle bubble
  // shape; otherwise the normal shape is used.
  private fun applyBubbleStyle(isMiddleBubble: Boolean) {
    containerView.chatItemAuthorName.hide()
    containerView.chatItemAuthorAvatar.invisible()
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

  // System authors get their display name plus an initials-only avatar. Other authors get no name
  // and an avatar given both their initials and their photo.
  private fun bindAuthor(author: AuthorUi) {
    if (author.isSystem) {
      bindAuthorName(author)
    } else {
      containerView.chatItemAuthorName.hide()
      with(containerView) {
        chatItemAuthorAvatar.renderOrInitials(
            author.initialsForDisplay(),
            author.photo
        )
      }
    }
  }

  private fun bindAuthorName(author: AuthorUi) {
    // A null or empty display name hides the label rather than leaving text from an earlier bind
    // on screen.
    if (author.displayName.isNullOrEmpty()) {
      containerView.chatItemAuthorName.hide()
    } else {
      containerView.chatItemAuthorName.show()
      containerView.chatItemAuthorName.text = author.displayName
    }

    containerView.chatItemAuthorAvatar.renderInitials(author.initialsForDisplay())
  }

  // The first bubble from a new author gets the initial shape and a visible avatar, undoing the
  // invisible avatar that a continuation row may have left.
  private fun previousMessageFromDifferentAuthor() {
    with(containerView) {
      chatItemBubble.background = ContextCompat.getDrawable(
          chatItemRootContainer.context,
          R.drawable.hs_beacon_agent_chat_initial_bubble_bg
      )
      chatItemAuthorAvatar.show()
    }
  }

  private fun showTypingIndicator() {
    containerView.chatItemMessage.hide()
    containerView.chatItemLoadingDots.show()
    containerView.chatItemLoadingDots.applyLoopingAnimatedVectorDrawable(
        R.drawable.hs_beacon_loading_dots
    )
  }

  private fun bindMessageText(body: String) {
    containerView.chatItemLoadingDots.hide()
    containerView.chatItemMessage.show()
    // LinkMovementMethod is what makes the linkified spans respond to taps; without it the links
    // would be drawn but not clickable.
    containerView.chatItemMessage.text = body.linkifyWithoutFromHtml()
    containerView.chatItemMessage.movementMethod = LinkMovementMethod.getInstance()
  }
}
