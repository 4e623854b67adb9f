/*
 * Binds an agent's file attachment into a chat row. bind sets the file name and a throttled tap
 * that passes the item to onOpenAttachment. It then switches between a downloading look and an
 * idle look based on the attachment status. Finally it styles the author area:
 * setupViewDependingOnPreviousMessage from the base class picks one of two blocks of bubble and
 * avatar setup.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.view.View
import androidx.core.content.ContextCompat
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.chat.common.widget.ThrottledAction
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_chat_agent_attachment.*

internal class ChatAttachmentViewHolder(
    override val containerView: View,
    private val onOpenAttachment: (ChatMediaUi) -> Unit,
    private val throttler: ThrottledAction = ThrottledAction()
) : BaseChatViewHolder<ChatMediaUi>(containerView), KoinAccessor, LayoutContainer {

    private fun showDownloading() {
        // While downloading, the name is disabled and the loader takes the icon's place; showIdle
        // undoes all three changes, so a row bound again later does not keep them.
        attachmentName.isEnabled = false
        attachmentIcon.invisible()
        downloadingAttachmentLoader.show()
    }

    private fun showIdle() {
        attachmentName.isEnabled = true
        attachmentIcon.show()
        downloadingAttachmentLoader.hide()
    }

    private fun applyStatus(status: ChatAttachmentStatus) {
        // Only Downloading gives the busy look; every other status falls to the idle look.
        when (status) {
            ChatAttachmentStatus.Downloading -> showDownloading()
            else -> showIdle()
        }
    }

    private fun setBubbleBackground(isNextFromSameAuthor: Boolean) {
        // This block never shows the avatar. The bubble shape follows the next message: the middle
        // bubble when it has the same author, the normal bubble otherwise.
        chatItemAuthorAvatar.invisible()

        if (isNextFromSameAuthor) {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_middle_bubble_bg
                )
        } else {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_normal_bubble_bg
                )
        }
    }

    private fun bindAuthor(event: ChatMediaUi) {
        // The helper picks a block from isPreviousMessageFromSameAuthor. Only the second block
        // draws the initial bubble and renders the avatar from the author's initials or photo.
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            event.isPreviousMessageFromSameAuthor,
            {
                setBubbleBackground(event.attachmentIsNextMessageFromSameAuthor)
            },
            {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                    )

                chatItemAuthorAvatar.renderOrInitials(
                    event.author.initialsForDisplay(),
                    event.author.photo
                )
                chatItemAuthorAvatar.show()
            }
        )
    }

    override fun bind(event: ChatMediaUi) {
        attachmentName.text = event.name
        // The listener captures this event, so each bind replaces it; taps go through the
        // throttler, which decides whether onOpenAttachment runs.
        attachmentName.setOnClickListener {
            throttler.runIfIntervalElapsed { onOpenAttachment(event) }
        }
        applyStatus(event.attachmentStatus)

        bindAuthor(event)
    }
}
