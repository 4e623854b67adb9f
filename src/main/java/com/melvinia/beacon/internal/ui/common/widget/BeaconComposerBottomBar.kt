/*
 * Bottom bar for a message composer, holding an attachment icon and a send button. The constructor
 * reads the compose type from XML attributes. `onFinishInflate` then inflates the child layout,
 * styles the send button as disabled and sets its label from that type. The host calls `render` on
 * each state change to set the attachment icon's visibility and enabled state, the send button's
 * enabled state and both click handlers.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.setEnabledAndApplyBackgroundColor
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

internal class BeaconComposerBottomBar : LinearLayout, KoinAccessor {
    private val colours by getKoin().inject<BeaconColours>()
    private val stringResolver by getKoin().inject<BeaconStrings>()

    /**
     * Resolved lazily and then cached, so neither view may be touched before `onFinishInflate` has
     * inflated the child layout that contains it.
     */
    private val attachment: ImageView by lazy {
        findViewById<ImageView>(R.id.beacon_message_attachment)
    }
    private val send: Button by lazy { findViewById<Button>(R.id.beacon_message_send) }

    enum class ComposeType {
        NEW_MESSAGE, REPLY
    }

    private var composeType = ComposeType.NEW_MESSAGE

    constructor(context: Context) : super(context, null)
    /**
     * Only constructors that receive attrs read the compose type. A view built from a `Context`
     * alone stays `NEW_MESSAGE`.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_BeaconComposerBottomBar,
            defStyleAttr, 0
        )

        // The stored int is used as an enum ordinal: 0 gives `NEW_MESSAGE` and 1 gives `REPLY`. A
        // missing attribute falls back to `NEW_MESSAGE`.
        composeType = typedArray
            .getInt(R.styleable.hs_beacon_BeaconComposerBottomBar_hs_beacon_compose_type, ComposeType.NEW_MESSAGE.ordinal)
            .let { ComposeType.values()[it] }

        // A `TypedArray` must be recycled once its values have been read.
        typedArray.recycle()
    }

    private fun applyStrings() {
        when (composeType) {
            ComposeType.NEW_MESSAGE -> send.text = stringResolver.sendLabel()
            ComposeType.REPLY -> send.text = stringResolver.sendMessage()
        }
    }

    private fun setListener(attachmentClick: () -> Unit, sendClick: () -> Unit) {
        attachment.apply {
            show()
            setOnClickListener { attachmentClick() }
        }
        send.setOnClickListener { sendClick() }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        View.inflate(context, R.layout.hs_beacon_view_composer_bottom_bar, this)

        // The send button starts disabled, and `render` enables it once the form is valid.
        send.apply {
            applyBeaconTextColour(colours)
            setEnabledAndApplyBackgroundColor(false, colours)
        }

        applyStrings()
    }

    fun render(
        allowAttachments: Boolean,
        attachmentsReachedMax: Boolean,
        validForm: Boolean,
        attachmentClick: () -> Unit,
        sendClick: () -> Unit
    ) {
        if (allowAttachments) {
            attachment.show()
            // `setListener` also shows the icon and sets the send handler.
            setListener(attachmentClick, sendClick)
        } else {
            attachment.hide()
        }

        // This applies even when the icon is hidden.
        attachment.isEnabled = !attachmentsReachedMax

        // This is set here too so that send still works when attachments are not allowed and
        // `setListener` is skipped.
        send.setOnClickListener { sendClick() }
        send.setEnabledAndApplyBackgroundColor(validForm, colours)
    }
}
