/*
 * Shows up to five agent avatars in a header, or a placeholder image tinted with the primary
 * colour when no agent has an image. Callers pass the agent list to renderAgentsOrPlaceholder. The
 * list last drawn as avatars is kept in agents, so an equal list is skipped. Every child view
 * comes from the layout inflated in onFinishInflate, so rendering has to happen after inflation.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.fadeIn
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R

internal class BeaconAgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), KoinAccessor {

    var agents: List<BeaconAgent>? = null

    /**
     * Lazy, so the lookups run on first render, after the layout is inflated. The list order
     * decides the slots, not the id names: agent 0 goes into beaconAvatarThree, agent 1 into
     * beaconAvatarTwo, and so on.
     */
    private val avatarsViews: List<BeaconAvatarView> by lazy {
        listOf(
            findViewById<BeaconAvatarView>(R.id.beaconAvatarThree),
            findViewById<BeaconAvatarView>(R.id.beaconAvatarTwo),
            findViewById<BeaconAvatarView>(R.id.beaconAvatarFour),
            findViewById<BeaconAvatarView>(R.id.beaconAvatarOne),
            findViewById<BeaconAvatarView>(R.id.beaconAvatarFive)
        )
    }

    /**
     * Resolved from the Koin root scope and used only to tint the placeholder.
     */
    private val colours: BeaconColours by getKoin().rootScope.inject()

    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_agents, this)
    }

    fun renderAgentsOrPlaceholder(agents: List<BeaconAgent>) {
        // Compares element by element with the last list drawn as avatars. Only renderAgents sets
        // agents, so a placeholder render is not remembered and runs again on the next call.
        if (isContentAlreadyRendered(agents)) {
            return
        }

        val shouldRenderAgents = areAnyAvatarsAvailable(agents)
        if (shouldRenderAgents) {
            renderAgents(agents)
        } else {
            renderPlaceholder()
        }
    }

    private fun areAnyAvatarsAvailable(agents: List<BeaconAgent>): Boolean {
        return agents.any { it.image != null }
    }

    private fun isContentAlreadyRendered(agents: List<BeaconAgent>) = this.agents == agents

    private fun renderAgents(agents: List<BeaconAgent>) {
        // Hides the placeholder before the avatars are drawn.
        findViewById<ImageView>(R.id.beaconHeaderPlaceholder).hide()
        this.agents = agents

        val agentsSize = agents.size
        for (i in 0 until agentsSize) {
            val agent = agents[i]
            // Agents beyond the fifth are dropped: seven agents fill the five slots and the last
            // two are ignored. Slots past the end of a shorter list keep whatever they showed
            // before.
            if (i < avatarsViews.size) {
                val view = avatarsViews[i]
                view.renderOrHide(agent.image)

                // An agent without an image still goes through renderOrHide with null, but only
                // agents with an image are faded in.
                if (agent.image != null) {
                    view.fadeIn()
                }
            }
        }
    }

    private fun renderPlaceholder() {
        val placeholder = ContextCompat.getDrawable(context, R.drawable.hs_beacon_plane)
        // If the drawable can't be loaded, nothing is shown.
        placeholder?.let {
            val tinted = it.apply {
                // SRC_ATOP tints the drawable's visible pixels with primaryColor. apply returns
                // the same drawable.
                setColorFilter(colours.primaryColor, PorterDuff.Mode.SRC_ATOP)
            }
            findViewById<ImageView>(R.id.beaconHeaderPlaceholder).setImageDrawable(tinted)
            findViewById<ImageView>(R.id.beaconHeaderPlaceholder).fadeIn()
        }
    }
}
