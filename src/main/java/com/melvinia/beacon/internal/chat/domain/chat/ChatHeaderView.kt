/*
 * Drives the chat toolbar and the team-avatar strip through the chat's phases. bind sets up
 * navigation and colour, then shows the starting titles and avatars. createChat and
 * setAssignedAgent hide the avatars, showEndedState swaps in the ended title, and resetChat
 * restores the starting state.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.widget.BeaconAgentsView
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R

/**
 * The chat screen's header: the toolbar's titles and, until an agent joins, the team's avatars.
 */
internal class ChatHeaderView(
    private val activity: AppCompatActivity,
    private val stringResolver: BeaconStrings,
    private val colours: BeaconColours
) {
    /**
     * These views are looked up on every access, so they come from the activity's current layout
     * rather than being cached.
     */
    private val toolbar: Toolbar get() = activity.findViewById(R.id.toolbar)
    private val agentsView: BeaconAgentsView get() = activity.findViewById(R.id.chatHeaderAgents)

    fun bind(onBack: () -> Unit, owner: AppCompatActivity) {
        owner.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // BaseActivity.setupToolbar has already coloured the toolbar.
        toolbar.setNavigationOnClickListener { onBack() }
        agentsView.setBackgroundColor(colours.primaryColor)
        // Leaves the header in its starting state straight after binding.
        resetChat()
    }

    fun resetChat() {
        toolbar.title = stringResolver.chatHeadingTitle()
        toolbar.subtitle = stringResolver.chatHeadingSublabel()
        agentsView.show()
    }

    fun createChat() {
        agentsView.hide()
    }

    fun setAgents(agents: List<BeaconAgent>) {
        agentsView.renderAgentsOrPlaceholder(agents)
    }

    fun setAssignedAgent(agent: AuthorUi) {
        // Clears the team sublabel once an agent is assigned; the title stays.
        toolbar.subtitle = null
        agentsView.hide()
    }

    fun showEndedState() {
        // The ended title replaces the heading, and the subtitle is cleared.
        toolbar.title = stringResolver.getChatEndedTitle()
        toolbar.subtitle = null
        agentsView.hide()
    }
}
