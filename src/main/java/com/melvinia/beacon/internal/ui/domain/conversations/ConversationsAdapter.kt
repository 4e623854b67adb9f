/*
 * Fills each row of a paged conversation list from a BeaconConversationPreview. The adapter
 * inflates one item layout and creates a view holder for it. Each bind runs a fixed sequence of
 * render steps that set text and show or hide parts of the row. Several of those steps write to
 * the same received label, so the later steps decide whether it ends up visible. A click anywhere
 * on the row passes the bound preview to the callback.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.paging.PagingAdapter
import com.melvinia.beacon.internal.ui.common.widget.BeaconParticipantsView
import com.melvinia.beacon.internal.ui.extensions.fromHtml
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.relativeTime
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadPreview
import com.melvinia.beacon.internal.ui.model.BeaconPreviousMessageCreatedBy
import com.melvinia.beacon.ui.R

internal class ConversationsAdapter(
    itemClick: (BeaconConversationPreview) -> Unit,
    beaconColours: BeaconColours,
    private val stringResolver: BeaconStrings
) : PagingAdapter<BeaconConversationPreview>(itemClick, false, beaconColours) {

    /**
     * Passing false means the parent only supplies layout parameters and the inflated row is not
     * attached to it here.
     */
    override fun createItemViewHolder(parent: ViewGroup): PagingAdapter.PagingViewHolder<BeaconConversationPreview> =
        ConversationViewHolder(
            LayoutInflater.from(parent.context).inflate(
                getItemType(),
                parent,
                false
            ), stringResolver
        )

    /**
     * The layout resource id serves both as the item type and as the layout that
     * createItemViewHolder inflates.
     */
    override fun getItemType(): Int = R.layout.hs_beacon_view_conversations_item

    class ConversationViewHolder internal constructor(
        private val view: View,
        private val stringResolver: BeaconStrings
    ) : PagingAdapter.PagingViewHolder<BeaconConversationPreview>(view) {

        /**
         * The child views are looked up once per holder and reused on every bind. Each render step
         * must therefore set or hide every view it touches, or a recycled row keeps the previous
         * conversation's content.
         */
        private val receivedView: TextView = view.findViewById(
            R.id.conversations_item_received
        )
        private val lastThreadView: TextView = view.findViewById(
            R.id.conversations_item_last_thread
        )
        private val firstThreadView: TextView = view.findViewById(
            R.id.conversations_item_first_thread
        )
        private val lastUpdatedView: TextView = view.findViewById(
            R.id.conversations_item_last_updated
        )
        private val lastUpdatedLabelView: TextView = view.findViewById(
            R.id.conversations_item_last_updated_label
        )
        private val infoLayout: View = view.findViewById(R.id.conversations_info_layout)
        private val totalThreadsView: TextView = view.findViewById(
            R.id.conversations_item_total_threads
        )
        private val agentsView: BeaconParticipantsView =
            view.findViewById(R.id.conversations_item_agents)

        /**
         * This does not depend on the message, but it runs on every bind. The bold span covers
         * only the received-message prefix. For example, if that prefix is 8 characters long,
         * characters 0 to 8 are bold, and the space and the waiting label that follow stay
         * regular.
         */
        private fun bindTitle() {
            val receivedText =
                SpannableStringBuilder("${stringResolver.getChatReceivedMessage()} ${stringResolver.waitingForAnAnswerLabel()}")
            receivedText.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                stringResolver.getChatReceivedMessage().length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            receivedView.text = receivedText
            lastUpdatedLabelView.text = stringResolver.lastUpdated()
        }

        /**
         * Hiding the view when there are no agents stops a recycled row from showing another
         * conversation's agents.
         */
        private fun renderAgents(message: BeaconConversationPreview) {
            if (!message.agents.isEmpty()) {
                agentsView.renderParticipants(message.agents)
                agentsView.show()
            } else {
                agentsView.hide()
            }
        }

        /**
         * The preview is shown only when the author is known and is not the user. A null createdBy
         * or a self author hides it, even though renderLastThread has just shown it.
         */
        private fun renderLastThreadPreview(lastThread: BeaconConversationThreadPreview) {
            lastThread.createdBy?.let { createdBy ->
                if (createdBy.isSelf) {
                    lastThreadView.hide()
                } else {
                    lastThreadView.apply {
                        text = lastThread.preview
                        show()
                    }
                }
            } ?: lastThreadView.hide()
        }

        /**
         * The received label is shown when the user wrote the first thread and there is no last
         * thread. When the user wrote the first thread and a last thread exists, the last thread's
         * author decides. If anyone else wrote the first thread, the label is hidden.
         */
        private fun renderReceivedStatus(
            createdBy: BeaconPreviousMessageCreatedBy,
            message: BeaconConversationPreview
        ) {
            when {
                createdBy.isSelf && message.lastThread == null -> receivedView.show()
                createdBy.isSelf -> toggleReceivedLabel(message)
                else -> receivedView.hide()
            }
        }

        /**
         * The subject is used unless it is null or blank. Otherwise the first thread's preview is
         * converted from HTML. If neither exists, the empty string clears any text left from a
         * previous bind.
         */
        private fun renderSubject(message: BeaconConversationPreview) {
            firstThreadView.text =
                message.subject.takeUnless { it.isNullOrBlank() } ?: message.firstThread?.preview?.fromHtml()
                        ?: ""
        }

        /**
         * The label is hidden only when another participant wrote the last thread. A self author
         * or a missing author shows it.
         */
        private fun toggleReceivedLabel(message: BeaconConversationPreview) {
            message.lastThread?.createdBy?.let {
                if (!it.isSelf) {
                    receivedView.hide()
                } else {
                    receivedView.show()
                }
            } ?: receivedView.show()
        }

        /**
         * This hides the received label unconditionally. renderFirstThread, which runs later in
         * bind, may show it again.
         */
        private fun renderLastThread(message: BeaconConversationPreview) {
            message.lastThread?.let { lastThread ->
                receivedView.hide()
                lastThreadView.show()
                infoLayout.show()
                renderLastThreadPreview(lastThread)
                // The leading space separates the relative time from the last-updated label.
                lastUpdatedView.text =
                    " ${lastThread.createdAt.relativeTime(stringResolver.getJustNow())}"
            } ?: run {
                infoLayout.hide()
                lastThreadView.hide()
            }
        }

        /**
         * When the first thread or its author is missing, the received label stays hidden.
         */
        private fun renderFirstThread(message: BeaconConversationPreview) {
            message.firstThread?.createdBy?.let {
                renderReceivedStatus(it, message)
            } ?: receivedView.hide()
        }

        /**
         * The count is shown only when a last thread exists. In that case threadCount is written
         * as plain digits, for example 3 becomes "3".
         */
        private fun renderThreadCount(message: BeaconConversationPreview) {
            val lastThread = message.lastThread

            if (lastThread != null) {
                totalThreadsView.show()
                totalThreadsView.text = message.threadCount.toString()
            } else {
                totalThreadsView.hide()
            }
        }

        /**
         * The order matters for the received label. For example, if the user wrote the first
         * thread and an agent wrote the last, renderLastThread hides the label, and then
         * renderFirstThread, through toggleReceivedLabel, keeps it hidden. With no last thread,
         * the info layout is hidden and the label is shown.
         */
        override fun bind(
            message: BeaconConversationPreview,
            itemClick: (BeaconConversationPreview) -> Unit
        ) {
            bindTitle()
            renderSubject(message)
            renderLastThread(message)
            renderThreadCount(message)
            renderAgents(message)
            renderFirstThread(message)

            // The listener is replaced on every bind, so a recycled row always reports the message
            // currently bound to it.
            view.setOnClickListener { itemClick(message) }
        }
    }
}
