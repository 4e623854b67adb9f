/*
 * Shows each message of a conversation as a row in a paged list: the delegate inflates one row
 * layout and gives each view holder the conversation id, the attachment callback and the string
 * resolver. On bind, the holder sets the sent-by line, picks the author header from the author
 * kind, then fills the date, body and attachments. Views are reused across rows, so the author,
 * body and attachment steps each set both the shown and hidden state of their views. Row taps go
 * to a listener that ignores them, and only attachment entries react to taps.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.paging.PagingAdapter
import com.melvinia.beacon.internal.ui.common.widget.BeaconAvatarView
import com.melvinia.beacon.internal.ui.extensions.formatTextAsHtmlWithImages
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.relativeTime
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.internal.ui.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
import com.melvinia.beacon.ui.R

internal class ConversationItemDelegate(
    private val conversationId: String,
    private val attachmentClick: (BeaconAttachment, String) -> Unit,
    beaconColours: BeaconColours,
    private val stringResolver: BeaconStrings
) : PagingAdapter<BeaconThreadUI>(EmptyItemClickListener, true, beaconColours) {

    /**
     * Inflating with attachToRoot false lets parent supply the row's layout parameters without the
     * inflater adding the row to it.
     */
    override fun createItemViewHolder(parent: ViewGroup): PagingAdapter.PagingViewHolder<BeaconThreadUI> {
        return ConversationItemViewHolder(
            LayoutInflater.from(parent.context).inflate(getItemType(), parent, false),
            attachmentClick,
            conversationId,
            stringResolver
        )
    }

    /**
     * The same layout id serves as the item type and as the layout that createItemViewHolder
     * inflates.
     */
    override fun getItemType(): Int {
        return R.layout.hs_beacon_view_conversation_item
    }

    class ConversationItemViewHolder(
        private val view: View,
        private val attachmentClick: (BeaconAttachment, String) -> Unit,
        private val conversationId: String,
        private val stringResolver: BeaconStrings
    ) : PagingAdapter.PagingViewHolder<BeaconThreadUI>(view) {

        private val ownerImage: BeaconAvatarView = view.findViewById(R.id.conversation_owner_image)
        private val ownerLabel: TextView = view.findViewById(R.id.conversation_owner_label)
        private val messagedReceived: TextView = view.findViewById(R.id.conversation_thread_sent)
        private val threadDate: TextView = view.findViewById(R.id.conversation_thread_date)
        private val threadBody: TextView = view.findViewById(R.id.conversation_thread_body)
        private val attachments: LinearLayout = view.findViewById(R.id.conversation_attachments)

        /**
         * The itemClick argument is not used here, because rows carry no tap handling of their
         * own.
         */
        override fun bind(
            thread: BeaconThreadUI,
            itemClick: (BeaconThreadUI) -> Unit
        ) {
            // The text is rebuilt on every bind, but only bindSelfAuthor can leave it visible, and
            // the other author kinds hide it.
            bindSentByLine()

            when (val author = thread.author) {
                is BeaconThreadAuthor.Self -> bindSelfAuthor(isFirstPosition(adapterPosition))
                is BeaconThreadAuthor.Customer -> bindCustomer(author)
                is BeaconThreadAuthor.Unknown -> bindUnknownAuthor()
            }

            bindThreadDate(thread.createdAt)
            bindBody(thread.body)
            bindAttachments(thread.attachments, attachmentClick, conversationId)
        }

        private fun bindSentByLine() {
            // With the resolver returning "Sent" and "Waiting", the text is "Sent Waiting" and the
            // bold span covers indices 0 to 4. This holds only if getChatReceivedMessage returns
            // the same string on both calls.
            val fullText = SpannableStringBuilder("${stringResolver.getChatReceivedMessage()} ${stringResolver.waitingForAnAnswerLabel()}")
            fullText.setSpan(StyleSpan(Typeface.BOLD), 0, stringResolver.getChatReceivedMessage().length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            messagedReceived.text = fullText
        }

        private fun bindCustomer(author: BeaconThreadAuthor.Customer) {
            messagedReceived.hide()
            ownerImage.renderOrInitials(author.initials, author.image)
            ownerImage.show()
            // A null name hides the label, so a reused row cannot keep the previous author's name.
            author.name?.let {
                ownerLabel.text = it
                ownerLabel.show()
            } ?: ownerLabel.hide()

        }

        private fun bindUnknownAuthor() {
            messagedReceived.hide()
            ownerImage.hide()
            ownerLabel.hide()
        }

        private fun bindThreadDate(date: String) {
            // The raw date string is turned into relative text, and the resolver's just-now label
            // is passed in for that conversion.
            threadDate.text = date.relativeTime(stringResolver.getJustNow())
        }

        private fun bindBody(body: String) {
            if (body.isEmpty()) {
                threadBody.hide()
            } else {
                threadBody.text = body
                // The movement method is set before the HTML formatting so that links in the
                // formatted body respond to taps.
                threadBody.movementMethod = LinkMovementMethod.getInstance()
                threadBody.formatTextAsHtmlWithImages()
                threadBody.show()
            }
        }

        private fun bindSelfAuthor(isFirst: Boolean) {
            ownerImage.hide()
            ownerLabel.text = stringResolver.you()
            ownerLabel.show()
            if (isFirst) {
                messagedReceived.show()
            } else {
                messagedReceived.hide()
            }
        }

        private fun bindAttachments(
            attachmentList: List<BeaconAttachment>,
            attachmentClick: (BeaconAttachment, String) -> Unit,
            conversationId: String
        ) {
            if (attachmentList.isEmpty()) {
                attachments.hide()
            } else {
                // The container is cleared first because a reused holder would otherwise add new
                // entries after the previous row's attachments.
                attachments.removeAllViews()

                attachmentList.forEach { attachment ->
                    val itemView =
                        LayoutInflater.from(view.context).inflate(
                            R.layout.hs_beacon_view_conversation_attachment,
                            attachments,
                            false
                        ) as AppCompatTextView
                    itemView.text = attachment.filename
                    // Each listener captures its own attachment, so a tap reports that file
                    // together with this conversation's id.
                    itemView.setOnClickListener { attachmentClick.invoke(attachment, conversationId) }
                    attachments.addView(itemView)
                }

                attachments.show()
            }
        }

        private fun isFirstPosition(position: Int): Boolean {
            return position == 0
        }
    }

    /**
     * This no-op object fills the adapter's item-click slot, so tapping a whole row does nothing.
     */
    private object EmptyItemClickListener : (BeaconThreadUI) -> Unit {
        override fun invoke(thread: BeaconThreadUI) {}
    }
}
