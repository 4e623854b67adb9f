/*
 * Shows up to five participant avatars, inflated from its own layout. The layout is added in
 * onFinishInflate, the avatar views are found lazily on first use, and renderParticipants fills
 * them in order and hides the slots it does not use.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconConversationParticipant
import com.melvinia.beacon.ui.R

internal class BeaconParticipantsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Each lookup is cached on first access, so renderParticipants must run after onFinishInflate
     * has added the layout. Otherwise the lookup finds no view, and that empty result is cached.
     */
    private val avatarFive by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_five)
    }

    private val avatarFour by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_four)
    }

    private val avatarThree by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_three)
    }

    private val avatarTwo by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_two)
    }

    private val avatarOne by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_one)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_participants, this)
    }

    fun renderParticipants(agents: List<BeaconConversationParticipant>) {
        val avatarViews = listOf(
            avatarFive,
            avatarFour,
            avatarThree,
            avatarTwo,
            avatarOne
        )

        // Slots are filled in list order, starting at avatarFive. With three agents, avatarFive,
        // avatarFour and avatarThree show agents 0 to 2, and the last two slots are hidden. Agents
        // past the fifth are never shown.
        avatarViews.forEachIndexed { index, avatarView ->
            when (index < agents.size) {
                true -> showAndRenderAvatarView(agents[index], avatarView)
                else -> avatarView.hide()
            }
        }
    }

    private fun showAndRenderAvatarView(participant: BeaconConversationParticipant, avatarView: BeaconAvatarView) {
        avatarView.show()
        avatarView.renderOrInitials(participant.initials, participant.image)
    }
}
