// Generated-code stand-in: the view accessors that kotlin-android-extensions generated for this
// layout, one findViewById each (that compiler plugin no longer exists).
package kotlinx.android.synthetic.main.hs_beacon_item_chat_agent_attachment

import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

/**
 * Each accessor runs findViewById again on every read, so repeated reads repeat the lookup;
 * containerView!! throws if the container holds no view.
 */
internal val LayoutContainer.attachmentName: android.widget.TextView get() = containerView!!.findViewById(R.id.attachmentName)
internal val LayoutContainer.attachmentIcon: android.widget.ImageView get() = containerView!!.findViewById(R.id.attachmentIcon)
/**
 * Typed only as View, so a caller needing a more specific type must cast.
 */
internal val LayoutContainer.downloadingAttachmentLoader: android.view.View get() = containerView!!.findViewById(R.id.downloadingAttachmentLoader)
/**
 * The same names are declared for the agent image layout; importing both packages into one file
 * makes uses of these names ambiguous.
 */
internal val LayoutContainer.chatItemAuthorAvatar: com.melvinia.beacon.internal.ui.common.widget.BeaconAvatarView get() = containerView!!.findViewById(R.id.chatItemAuthorAvatar)
internal val LayoutContainer.chatItemBubble: android.view.View get() = containerView!!.findViewById(R.id.chatItemBubble)
internal val LayoutContainer.chatItemRootContainer: android.view.ViewGroup get() = containerView!!.findViewById(R.id.chatItemRootContainer)
