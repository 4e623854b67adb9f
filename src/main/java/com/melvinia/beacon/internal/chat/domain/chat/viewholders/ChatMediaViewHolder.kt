/*
 * Binds a customer's image or GIF attachment into a chat row. bind wires the tap callback, starts
 * loading the local file, then branches on the item's status. A failed item gets a row click that
 * hands the item back through attachmentUploadFailsListener, plus an error label and a failed
 * bubble background. Any other status hides the label, drops the bubble background and removes the
 * row click. Recycled views carry state from earlier binds, so each branch undoes what the other
 * one sets.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.chat.common.media.ImageLoader
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

import kotlinx.android.extensions.LayoutContainer

internal class ChatMediaViewHolder(
  override val containerView: View,
  val attachmentUploadFailsListener: (ChatMediaUi) -> Unit,
  val onImageTap: (
    url: String,
    view: View
  ) -> Unit
) : BaseChatViewHolder<ChatMediaUi>(containerView),
  KoinAccessor,
  LayoutContainer {

  /**
   * Resolved lazily from the Koin root scope on first use, which here is the failed path.
   */
  private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

  private fun loadImage(
    item: ChatMediaUi,
    uri: Uri
  ) {
    // GIFs and still images go through different ImageLoader calls, but both pass the same
    // completion lambda, which shows itemView.
    if (item.isGif()) {
      containerView.findViewById<ImageView>(R.id.chatItemImageCustomer).apply {
        ImageLoader(this).loadGif(uri) { itemView.show() }
      }
    } else {
      containerView.findViewById<ImageView>(R.id.chatItemImageCustomer).apply {
        ImageLoader(this).loadImage(uri) { itemView.show() }
      }
    }
  }

  private fun updateBubbleBackground(event: ChatMediaUi) {
    containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).run {
      // Passes the same-author flag together with two background setters, the normal failed bubble
      // first and the initial failed bubble second; the base method decides which one runs.
      setupViewDependingOnPreviousMessage(
        this,
        event.isPreviousMessageFromSameAuthor,
        {
          containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
              ContextCompat.getDrawable(context, R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg)
        },
        {
          containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
              ContextCompat.getDrawable(context, R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg)
        }
      )
    }
  }

  private fun showUploadErrorStatus() {
    containerView.findViewById<TextView>(R.id.chatItemStatusText).run {
      text = stringResolver.getAttachmentUploadError()
      show()
    }
  }

  private fun bindFailed(event: ChatMediaUi) {
    // The retry listener is set only on the failed path; hideStatusText clears it for other items.
    containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener {
      // The lambda captures this bind's event, and the next bind replaces or clears it, so a retry
      // always reports the item currently shown.
      attachmentUploadFailsListener(event)
    }
    showUploadErrorStatus()
    updateBubbleBackground(event)
  }

  private fun showLocalImage(event: ChatMediaUi) {
    // When localUri is null no load starts, and the ImageView keeps whatever it already displays.
    event.localUri?.let {
      loadImage(
        event,
        it
      )
    }
  }

  private fun resetBubbleBackground(event: ChatMediaUi) {
    // Empty lambdas reapply only the layout for author grouping; an image bubble has no background
    // of its own, so a failed one left by an earlier bind is dropped.
    containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = null
    setupViewDependingOnPreviousMessage(
      containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer),
      event.isPreviousMessageFromSameAuthor,
      {},
      {}
    )
  }

  /**
   * Both the label and the row click are cleared here, so a row that was failed in an earlier bind
   * loses its retry action.
   */
  private fun hideStatusText(event: ChatMediaUi) {
    containerView.findViewById<TextView>(R.id.chatItemStatusText).run {
      hide()
      resetBubbleBackground(event)
    }
    containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener(null)
  }

  override fun bind(event: ChatMediaUi) {
    // The tap reports the remote url, even though the picture shown comes from localUri.
    containerView.findViewById<ImageView>(R.id.chatItemImageCustomer).setOnClickListener {
      onImageTap(
        event.url,
        containerView.findViewById<ImageView>(R.id.chatItemImageCustomer)
      )
    }
    // Clips the image's drawing to the view's outline.
    containerView.findViewById<ImageView>(R.id.chatItemImageCustomer).clipToOutline = true
    // The attachment name becomes the accessibility description.
    containerView.findViewById<ImageView>(R.id.chatItemImageCustomer).contentDescription = event.name
    showLocalImage(event)

    // Only failed takes the error path; every other status resets the row.
    when (event.status) {
      ChatEventStatus.failed -> bindFailed(event)
      else -> hideStatusText(event)
    }
  }
}
