/*
 * Shows a collapsible list of attachment rows, one per file name with extension, driven by
 * AttachmentState events passed to render. An Added event reuses the row already stored under that
 * name or inflates a new one, records it in attachmentViews and appends it to root before binding.
 * A Deleted event removes both the row and its map entry. The title count is always read from the
 * map size, and the whole view shows itself on the first row and hides after the last. The layout
 * is inflated in onFinishInflate, so the lazy findViewById lookups must not be used before then.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.AttachmentState
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

internal class BeaconAttachmentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAccessor {

    private val inflater by lazy { LayoutInflater.from(context) }
    private val root by lazy {
        findViewById<LinearLayout>(R.id.attachments_root)
    }
    private val expandablePanel by lazy {
        findViewById<View>(R.id.attachments_header)
    }
    private val expandableIcon by lazy {
        findViewById<View>(R.id.attachments_expand_icon)
    }

    private val attachmentsTitle by lazy {
        findViewById<TextView>(R.id.attachments_title)
    }

    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    /**
     * Maps each attachment's file name with extension to its row, so a second attachment with the
     * same name replaces the first row's binding instead of adding a row.
     */
    var attachmentViews: MutableMap<String, BeaconAttachmentsItemView> = HashMap()

    fun totalAttachments(): Int = attachmentViews.keys.size

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_beacon_attachments, this)

        // The header toggles the row container, not this whole view, so the title stays visible
        // while collapsed.
        expandablePanel.setOnClickListener {
            if (root.visibility == View.VISIBLE) {
                root.hide()
            } else {
                root.show()
            }
            // rotationBy is relative, so each click turns the icon another half turn and two
            // clicks bring it back to where it started.
            expandableIcon.animate()
                .rotationBy(180f)
                .setDuration(200L)
        }
    }

    fun render(
        attachmentState: AttachmentState,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) = renderAttachment(attachmentState, itemClick, deleteClick)

    /**
     * Built from a HashMap, so the list order is not guaranteed to match the order the rows appear
     * on screen.
     */
    val attachments: List<Attachment>
        get() = attachmentViews.entries.map { it.value.attachment }

    private fun renderAttachment(
        attachmentState: AttachmentState,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        when (attachmentState) {
            is AttachmentState.Deleted -> deleteAttachment(attachmentState)
            is AttachmentState.Added -> addAttachment(
                attachmentState.attachment,
                deleteClick,
                itemClick
            )
        }
    }

    private fun addAttachment(
        attachment: Attachment,
        deleteClick: (String) -> Unit,
        itemClick: (Attachment) -> Unit
    ) {
        // Adding "report.pdf" twice leaves one row, bound to the later attachment.
        val view = attachmentViews[attachment.nameWithExtension] ?: run {
            (inflater.inflate(
                R.layout.hs_beacon_view_attachment_item,
                this,
                false
            ) as BeaconAttachmentsItemView).also {
                // The map entry must be stored before addAttachmentView, because updateTitle there
                // counts the map's size.
                attachmentViews[attachment.nameWithExtension] = it
                addAttachmentView(it)
            }
        }
        view.bind(
            attachment,
            deleteClick,
            itemClick
        )
    }

    private fun addAttachmentView(view: View) {
        updateTitle()
        // Shows this whole view only when the first row arrives into an empty container.
        if (root.childCount == 0) show()
        root.addView(view)
    }

    private fun deleteAttachment(deleted: AttachmentState.Deleted) {
        attachmentViews[deleted.fileName]?.let {
            removeAttachmentView(it)
            attachmentViews.remove(deleted.fileName)
        }
        // Runs after the map entry is gone, so the title reflects the new count; it also runs when
        // no row matched the name.
        updateTitle()
    }

    private fun removeAttachmentView(view: View) {
        root.removeView(view)
        // Once the last row is removed the whole section is hidden rather than showing an empty
        // header.
        if (root.childCount == 0) hide()
        else {
            updateTitle()
        }
    }

    private fun updateTitle() {
        attachmentsTitle.text =
            stringResolver.getAttachmentsSectionTitle(attachmentViews.size)
    }
}
