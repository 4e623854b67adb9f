/*
 * Maps chat items to layout ids, then those ids to view holders. getViewType returns a layout
 * resource id as the RecyclerView view type, and createViewHolder inflates that same layout and
 * picks the holder class for it. The two methods have to stay in step: a type that getViewType
 * cannot map, or an id that createViewHolder does not handle, throws IllegalArgumentException.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.ui.R

internal class ViewHolderFactory {

  private fun unfurledMediaLayout(author: AuthorUi) =
      when (author.isCustomer) {
        true -> R.layout.hs_beacon_chat_item_customer_unfurled_media
        false -> R.layout.hs_beacon_chat_item_agent_unfurled_media
      }

  /**
   * Picks one of four layouts by author and isImage(); for example, a customer's non-image file
   * gives the customer generic layout, which createViewHolder turns into a
   * MediaAttachmentViewHolder.
   */
  private fun attachmentLayout(ui: ChatMediaUi) =
      when (ui.author.isCustomer) {
        true ->
            when (ui.isImage()) {
              true -> R.layout.hs_beacon_chat_item_customer_attachment_image
              false -> R.layout.hs_beacon_chat_item_customer_attachment_generic
            }
        false ->
            when (ui.isImage()) {
              true -> R.layout.hs_beacon_chat_item_agent_attachment_image
              false -> R.layout.hs_beacon_chat_item_agent_attachment_generic
            }
      }

  /**
   * The layout id doubles as the view type, so items that share a layout also share a holder
   * class.
   */
  fun getViewType(event: ChatItemUi): Int {
    return when (event.type) {
      ChatEventType.message ->
          when (event.author.isCustomer) {
            true -> R.layout.hs_beacon_chat_item_customer_message
            false -> R.layout.hs_beacon_chat_item_agent_message
          }
      // Line items get LineItemViewHolder in createViewHolder.
      ChatEventType.lineItem -> R.layout.hs_beacon_chat_item_line
      ChatEventType.unfurledMedia -> unfurledMediaLayout(event.author)
      // The cast assumes every attachment item is a ChatMediaUi; any other ChatItemUi with this
      // type throws ClassCastException.
      ChatEventType.attachment -> attachmentLayout(event as ChatMediaUi)
      // Typing indicators reuse the agent message layout, so they are bound by a
      // ChatEventViewHolder.
      ChatEventType.isTypingMessage -> R.layout.hs_beacon_chat_item_agent_message
      else -> throw IllegalArgumentException("Cannot find a view type of this event: ${event.type}")
    }
  }

  /**
   * Inflating with attachToRoot false lets RecyclerView add the view itself, while passing the
   * parent still applies its layout params.
   */
  private fun ViewGroup.inflate(layout: Int): View {
    return LayoutInflater.from(context)
        .inflate(layout, this, false)
  }

  @Suppress("ComplexMethod")
  fun createViewHolder(
    parent: ViewGroup,
    viewType: Int,
    messageFailToDeliverCallback: (ChatItemUi) -> Unit,
    attachmentFinishedLoading: (Int) -> Unit,
    onOpenAttachment: (ChatMediaUi) -> Unit,
    attachmentUploadFailsListener: (ChatMediaUi) -> Unit,
    onTap: (String, View) -> Unit
  ): RecyclerView.ViewHolder {

    // Each holder receives only the callbacks it uses: messageFailToDeliverCallback goes only to
    // CustomerMessageViewHolder, attachmentFinishedLoading only to ChatImageViewHolder, and onTap
    // only to the two image holders.
    return when (viewType) { // ktlint-disable
      R.layout.hs_beacon_chat_item_agent_message -> ChatEventViewHolder(parent.inflate(viewType))
      R.layout.hs_beacon_chat_item_customer_message -> CustomerMessageViewHolder(
          parent.inflate(viewType), messageFailToDeliverCallback)
      R.layout.hs_beacon_chat_item_line -> LineItemViewHolder(
          parent.inflate(viewType))

      // Customer images get the upload-failure listener, while agent images get
      // attachmentFinishedLoading in its place.
      R.layout.hs_beacon_chat_item_customer_attachment_image -> ChatMediaViewHolder(
          parent.inflate(viewType),
          attachmentUploadFailsListener,
          onTap
      )
      R.layout.hs_beacon_chat_item_customer_attachment_generic -> MediaAttachmentViewHolder(
          parent.inflate(viewType),
          onOpenAttachment,
          attachmentUploadFailsListener
      )

      R.layout.hs_beacon_chat_item_agent_attachment_image -> ChatImageViewHolder(
          parent.inflate(viewType),
          attachmentFinishedLoading,
          onTap
      )

      R.layout.hs_beacon_chat_item_agent_attachment_generic -> ChatAttachmentViewHolder(
          parent.inflate(viewType),
          onOpenAttachment
      )

      R.layout.hs_beacon_chat_item_customer_unfurled_media -> UnfurledMediaViewHolder(
          parent.inflate(viewType))
      R.layout.hs_beacon_chat_item_agent_unfurled_media -> ChatUnfurledMediaViewHolder(
          parent.inflate(viewType))
      else -> throw IllegalArgumentException("Unsupported View type")
    }
  }
}
