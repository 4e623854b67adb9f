/*
 * Binds a customer's text message into a chat row. bind sets the body with clickable links, then
 * bindContent applies the author-grouping layout and branches on status. A failed message shows a
 * failure label, uses a failed bubble background and gets a throttled row click that sends it to
 * failsListener. Any other status hides the label, clears the row click and applies the normal
 * bubble background. For both backgrounds a same-author previous message picks the normal drawable
 * and any other picks the initial one.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.chat.common.widget.ThrottledAction
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

import kotlinx.android.extensions.LayoutContainer

internal class CustomerMessageViewHolder(
  override val containerView: View,
  private val failsListener: (ChatEventUi) -> Unit
) : BaseChatViewHolder<ChatEventUi>(containerView),
  KoinAccessor,
  LayoutContainer {

  private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

  /**
   * One instance serves every bind of this holder, so the 1000L interval spans retry taps on
   * whichever failed message the row currently shows.
   */
  private val clickDebouncer = ThrottledAction(1000L)

  private fun setBubbleBackground(previousMessageFromSameAuthor: Boolean) {
    with(containerView) {
      // Hides any failed label and retry listener left over from an earlier bind of this recycled
      // view.
      findViewById<TextView>(R.id.chatItemStatusText).hide()
      findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener(null)

      // For example, true gives the normal bubble and false gives the initial one, which starts a
      // new author group.
      val bgResource = if (previousMessageFromSameAuthor) {
        R.drawable.hs_beacon_customer_chat_normal_bubble_bg
      } else {
        R.drawable.hs_beacon_customer_chat_intial_bubble_bg
      }

      findViewById<FrameLayout>(R.id.chatItemBubble).background = ContextCompat.getDrawable(
        findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
          bgResource
      )
    }
  }

  private fun bindFailed(event: ChatEventUi) {
    with(containerView) {
      // The click captures this bind's event; a later non-failed bind clears it in
      // setBubbleBackground.
      findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener {
        clickDebouncer.runIfIntervalElapsed {
          failsListener(event)
        }
      }
      findViewById<TextView>(R.id.chatItemStatusText).apply {
        show()
        text = stringResolver.onChatMessageFailedMessage()
      }

      val bgResource = if (event.isPreviousMessageFromSameAuthor) {
        R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
      } else {
        R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
      }
      findViewById<FrameLayout>(R.id.chatItemBubble).background = ContextCompat.getDrawable(
        findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
          bgResource
      )
    }
  }

  private fun bindContent(event: ChatEventUi) {
    // Layout grouping is applied before the status branch, and both branches then set their own
    // background.
    setupViewDependingOnPreviousMessage(
      containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer),
      event.isPreviousMessageFromSameAuthor
    )

    when (event.status) {
      ChatEventStatus.failed -> bindFailed(event)
      else -> setBubbleBackground(event.isPreviousMessageFromSameAuthor)
    }
  }

  override fun bind(event: ChatEventUi) {
    with(containerView) {
      findViewById<AppCompatTextView>(R.id.chatItemMessage).text = event.body.linkifyWithoutFromHtml()
      // Without LinkMovementMethod the link spans in the text would not respond to taps.
      findViewById<AppCompatTextView>(R.id.chatItemMessage).movementMethod = LinkMovementMethod.getInstance()

      bindContent(event)
    }
  }
}
