/*
 * Backs the chat RecyclerView with an AsyncListDiffer. Callers hand whole lists to submitItems;
 * the differ diffs them against the current list and publishes the result, and every count,
 * view-type and bind lookup reads differ.currentList. The factory maps each item to a view type
 * and builds holders wired with the five callbacks given at construction. onBindViewHolder then
 * dispatches on both the item's class and the holder's class, so the view type the factory picks
 * for an item must yield a holder that accepts that item's class.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.chat.model.ChatUnfurledMediaUi

internal class ChatItemAdapter(
  private val viewHolderFactory: ViewHolderFactory = ViewHolderFactory(),
  private val messageFailToDeliverCallback: (ChatItemUi) -> Unit,
  private val attachmentFinishedLoading: (Int) -> Unit,
  private val onOpenAttachment: (ChatMediaUi) -> Unit,
  private val attachmentUploadFailsListener: (ChatMediaUi) -> Unit,
  private val onImageTap: (String, View) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * The diff is computed off the main thread, and currentList changes only when a result is
   * dispatched, so positions must always be resolved against it.
   */
  private val differ = AsyncListDiffer<ChatItemUi>(this, ChatItemDiffCallback)

  object ChatItemDiffCallback : DiffUtil.ItemCallback<ChatItemUi>() {
    override fun areContentsTheSame(
      oldEvent: ChatItemUi,
      newEvent: ChatItemUi
    ): Boolean =
      oldEvent.areContentsTheSame(newEvent)

    // The same id means the same row. An agent typing placeholder also matches an item flagged as
    // updating a typing message, so that row is changed in place instead of being removed and
    // reinserted.
    override fun areItemsTheSame(oldChatEventUi: ChatItemUi, newChatEventUi: ChatItemUi): Boolean =
      oldChatEventUi.id == newChatEventUi.id ||
          oldChatEventUi.isAgentTypingEvent() && newChatEventUi.isUpdatingATypingMessage
  }

    /**
     * AsyncListDiffer ignores a list that is the same instance as the last one submitted, so a new
     * list must be passed for each change.
     */
    fun submitItems(events: List<ChatItemUi>) {
        differ.submitList(events)
    }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (val chatItem = differ.currentList[position]) {
      is ChatEventUi -> bindEventHolder(holder, chatItem)
      is ChatMediaUi -> bindMediaHolder(holder, chatItem)
      is ChatUnfurledMediaUi -> bindUnfurledHolder(holder, chatItem)
    }
  }

  private fun bindEventHolder(
    holder: RecyclerView.ViewHolder,
    chatEventUi: ChatEventUi
  ) {
    // A holder class not listed here throws, which exposes a factory mapping that paired an event
    // item with the wrong holder.
    when (holder) {
      is ChatEventViewHolder -> holder.bind(chatEventUi)
      is CustomerMessageViewHolder -> holder.bind(chatEventUi)
      is LineItemViewHolder -> holder.bind(chatEventUi)
      else -> throw IllegalArgumentException("Unsupported View Holder")
    }
  }

  private fun bindMediaHolder(
    holder: RecyclerView.ViewHolder,
    chatMediaUi: ChatMediaUi
  ) {
    when (holder) {
      is ChatImageViewHolder -> holder.bind(chatMediaUi)
      is ChatAttachmentViewHolder -> holder.bind(chatMediaUi)
      is MediaAttachmentViewHolder -> holder.bind(chatMediaUi)
      is ChatMediaViewHolder -> holder.bind(chatMediaUi)
      else -> throw IllegalArgumentException("Unsupported View Holder")
    }
  }

  private fun bindUnfurledHolder(
    holder: RecyclerView.ViewHolder,
    chatUnfurledMediaUi: ChatUnfurledMediaUi
  ) {
    when (holder) {
      is ChatUnfurledMediaViewHolder -> holder.bind(chatUnfurledMediaUi)
      is UnfurledMediaViewHolder -> holder.bind(chatUnfurledMediaUi)
    }
  }

  override fun getItemCount(): Int = differ.currentList.size

  override fun getItemViewType(position: Int) =
    viewHolderFactory.getViewType(differ.currentList[position])

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return viewHolderFactory.createViewHolder(
        parent,
        viewType,
        messageFailToDeliverCallback,
        attachmentFinishedLoading,
        onOpenAttachment,
        attachmentUploadFailsListener,
        onImageTap
    )
  }
}
