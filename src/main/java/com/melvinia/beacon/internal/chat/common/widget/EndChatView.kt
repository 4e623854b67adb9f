/*
 * Renders the panel shown when a chat has ended, in one of three states: a success state with a
 * tinted tick and two buttons, or two unassigned states with a sad icon and only the return-home
 * button. Construction inflates the layout, colours both buttons and sets their labels once. Each
 * public show method then goes through showState for the icon, heading and description, and
 * afterwards sets tint, button visibility and click handlers, so one instance can be switched
 * between states.
 */
package com.melvinia.beacon.internal.chat.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

internal class EndChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) :
    RelativeLayout(context, attrs, defStyle, defStyleRes), KoinAccessor {

    /**
     * Both are resolved lazily from Koin on first access, which happens in the init block; they
     * must stay declared above it, because Kotlin runs property initializers and init blocks in
     * textual order.
     */
    private val stringResolver: BeaconStrings by getKoin().inject()
    private val colours: BeaconColours by getKoin().inject()

    init {
        View.inflate(context, R.layout.hs_beacon_chat_view_chat_ended, this)
        applyBeaconColours()
        bindButtonText()
    }

    private fun applyBeaconColours() {
        findViewById<Button>(R.id.chatEndedViewConversationButton).applyBeaconColor(colours)
        findViewById<Button>(R.id.chatEndedReturnHomeButton).applyBeaconColor(colours)
    }

    /**
     * Shared first step of every public state method: makes the view visible, swaps the icon
     * drawable, drops any icon tint and sets the heading. An empty description hides the
     * description text instead of leaving a blank line; for example showEndedSuccess(false, …)
     * passes "" and takes that branch.
     */
    private fun showState(iconRes: Int, heading: String, description: String) {
        show()
        findViewById<ImageView>(R.id.chatEndedIcon).setImageDrawable(
            ContextCompat.getDrawable(
                context,
                iconRes
            )
        )
        ImageViewCompat.setImageTintList(findViewById<ImageView>(R.id.chatEndedIcon), null)
        findViewById<TextView>(R.id.chatEndedHeaderText).setText(heading)

        if (description.isEmpty()) {
            findViewById<TextView>(R.id.chatEndedDescriptionText).invisible()
        } else {
            findViewById<TextView>(R.id.chatEndedDescriptionText).setText(description)
            findViewById<TextView>(R.id.chatEndedDescriptionText).show()
        }
    }


    private fun bindButtonText() {
        findViewById<Button>(R.id.chatEndedReturnHomeButton).setText(stringResolver.getChatEndCallOutLink())
        findViewById<Button>(R.id.chatEndedViewConversationButton).setText(stringResolver.viewConversation())
        // Only the view-conversation button text takes the primary colour here.
        findViewById<Button>(R.id.chatEndedViewConversationButton).setTextColor(colours.primaryColor)
    }

    fun showEndedWithHome(returnHomeClick: () -> Unit) {
        showState(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.getChatEndCallOutHeaderUnassigned(),
            stringResolver.getChatEndWaitingMessage()
        )

        // Hiding matters when this follows showEndedSuccess, which made this button visible.
        findViewById<Button>(R.id.chatEndedViewConversationButton).hide()
        // setOnClickListener replaces any earlier listener, so calling a show method again rebinds
        // the handler rather than adding a second one.
        findViewById<Button>(R.id.chatEndedReturnHomeButton)
            .setOnClickListener { returnHomeClick() }
    }

    fun showEndedSuccess(
        showDescription: Boolean,
        returnHomeClick: () -> Unit,
        viewConversationClick: () -> Unit
    ) {
        val description = if (showDescription) stringResolver.getChatEndCallOutDescriptionSuccess() else ""
        showState(
            R.drawable.hs_beacon_chat_ic_tick,
            stringResolver.getChatEndCallOutHeaderSuccess(),
            description
        )

        // The tint is set only here; showState clears it for the other states.
        ImageViewCompat.setImageTintList(
            findViewById<ImageView>(R.id.chatEndedIcon),
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_chat_tick_success_color
                )
            )
        )

        // Shown explicitly because either unassigned state may have hidden it earlier.
        findViewById<Button>(R.id.chatEndedViewConversationButton).show()
        findViewById<Button>(R.id.chatEndedReturnHomeButton)
            .setOnClickListener { returnHomeClick() }
        findViewById<Button>(R.id.chatEndedViewConversationButton)
            .setOnClickListener { viewConversationClick() }
    }

    /**
     * Matches showEndedWithHome except for the description string passed to showState.
     */
    fun showEndedWithHomeAlt(returnHomeClick: () -> Unit) {
        showState(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.getChatEndCallOutHeaderUnassigned(),
            stringResolver.getChatEndCallOutDescriptionUnassigned()
        )

        findViewById<Button>(R.id.chatEndedViewConversationButton).hide()
        findViewById<Button>(R.id.chatEndedReturnHomeButton)
            .setOnClickListener { returnHomeClick() }
    }
}
