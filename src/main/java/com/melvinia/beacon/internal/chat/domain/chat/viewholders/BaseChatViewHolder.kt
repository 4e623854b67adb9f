/*
 * Base RecyclerView holder for chat items: subclasses bind one item type, and the shared helper
 * sets a container's top margin by whether the previous message has the same author, then runs the
 * matching optional callback.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.ui.extensions.changeMarginTop

/**
 * T is the item type that each subclass binds.
 */
internal abstract class BaseChatViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

  abstract fun bind(event: T)

  /**
   * A message following one from the same author gets a top margin of 6f, otherwise 16f; a null
   * callback is simply skipped.
   */
  fun setupViewDependingOnPreviousMessage(
    container: ViewGroup,
    previousMessageFromSameAuthor: Boolean,
    ifPreviousFromSameAuthor: (() -> Unit)? = null,
    ifNotPreviousFromSameAuthor: (() -> Unit)? = null
  ) {
    when (previousMessageFromSameAuthor) { // ktlint-disable
      true -> {
        container.changeMarginTop(6f)
        ifPreviousFromSameAuthor?.invoke()
      }
      false -> {
        container.changeMarginTop(16f)
        ifNotPreviousFromSameAuthor?.invoke()
      }
    }
  }
}
