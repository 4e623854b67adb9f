/*
 * Binds a chat attachment shown by its file name: the name is set first, then the item's status
 * picks one of two states. A failed item makes the whole row report the failure on tap, recolors
 * the name, shows an upload error line and uses failed bubble drawables. Any other status hides
 * that line, clears the row's click and lets only the name open the attachment through the
 * throttle. Each state resets the listeners and visibility the other one sets, so a recycled
 * holder carries nothing over from its previous item.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholders

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.chat.common.widget.ThrottledAction
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

/**
 * Each holder gets its own ThrottledAction instance unless one is passed in.
 */
internal class MediaAttachmentViewHolder(
  override val containerView: View,
  private val onOpenAttachment: (ChatMediaUi) -> Unit,
  private val attachmentUploadFailsListener: (ChatMediaUi) -> Unit,
  private val throttler: ThrottledAction = ThrottledAction()
) : BaseChatViewHolder<ChatMediaUi>(containerView), KoinAccessor, LayoutContainer {

    /**
     * Koin's inject is lazy, so the resolver is fetched from the root scope only on first use,
     * which is the first bind of a failed item.
     */
    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    /**
     * Sets and shows the error text; bindDefaultState hides the same view, so every bind leaves it
     * in a known state.
     */
    private fun showStatusText() {
        containerView.findViewById<TextView>(R.id.chatItemStatusText).apply {
            text = stringResolver.getAttachmentUploadError()
        }
        containerView.findViewById<TextView>(R.id.chatItemStatusText).show()
    }

    /**
     * Mirrors applyBubbleBackground with the failed drawables: a follow-up from the same author
     * gets the normal failed bubble, and the first message of a run gets the initial failed
     * bubble.
     */
    private fun applyFailedBubbleBackground(ui: ChatMediaUi) {
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).let { container ->
            ui.isPreviousMessageFromSameAuthor.let { previous ->
                setupViewDependingOnPreviousMessage(
                    container,
                    previous,
                    {
                        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).apply {
                            background = ContextCompat.getDrawable(
                                containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context, R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                            )
                        }
                    },
                    {
                        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).apply {
                            background = ContextCompat.getDrawable(
                                containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context, R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                            )
                        }
                    }
                )
            }
        }
    }

    private fun bindFailedState(ui: ChatMediaUi) {
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).apply {
            // In the failed state a tap anywhere on the row reports the failure, and the name's
            // own listener is cleared so that a tap on it does not open the attachment instead.
            setOnClickListener {
                attachmentUploadFailsListener(ui)
            }
        }
        containerView.findViewById<AppCompatTextView>(R.id.attachmentName).apply {
            setOnClickListener(null)
            setTextColor(
                ContextCompat.getColor(
                    containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context, R.color.hs_beacon_chat_end_text_header_color
                )
            )
        }
        showStatusText()
        applyFailedBubbleBackground(ui)
    }

    private fun applyBubbleBackground(ui: ChatMediaUi) {
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).let { container ->
            ui.isPreviousMessageFromSameAuthor.let { previous ->
                setupViewDependingOnPreviousMessage(
                    container,
                    previous,
                    {
                        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).apply {
                            background = ContextCompat.getDrawable(
                                containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context, R.drawable.hs_beacon_customer_chat_normal_bubble_bg
                            )
                        }
                    },
                    {
                        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).apply {
                            background = ContextCompat.getDrawable(
                                containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context, R.drawable.hs_beacon_customer_chat_intial_bubble_bg
                            )
                        }
                    }
                )
            }
        }
    }

    private fun bindDefaultState(ui: ChatMediaUi) {
        // Undoes what bindFailedState sets, since a recycled holder may have shown a failed item
        // before.
        containerView.findViewById<TextView>(R.id.chatItemStatusText).hide()
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener(null)
        containerView.findViewById<AppCompatTextView>(R.id.attachmentName).apply {
            // Only the name is clickable here.
            setOnClickListener {
                // Throttled so rapid taps don't open the attachment repeatedly
                throttler.runIfIntervalElapsed {
                    onOpenAttachment(ui)
                }
            }
        }
        containerView.findViewById<AppCompatTextView>(R.id.attachmentName).apply {
            setTextColor(
                ContextCompat.getColor(
                    containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context, R.color.hs_beacon_text_link_color
                )
            )
        }
        // The margin comes from setupViewDependingOnPreviousMessage, and only the drawable differs
        // from the failed state.
        applyBubbleBackground(ui)
    }

    override fun bind(event: ChatMediaUi) {
        containerView.findViewById<AppCompatTextView>(R.id.attachmentName).apply {
            text = event.name
        }
        // Only the failed status takes the failed branch; every other status value, whatever it
        // is, gets the default clickable state.
        when (event.status) {
            ChatEventStatus.failed -> bindFailedState(event)
            else -> bindDefaultState(event)
        }
    }
}
