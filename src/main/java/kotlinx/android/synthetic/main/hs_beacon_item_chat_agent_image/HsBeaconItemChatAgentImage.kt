// Generated-code stand-in: the view accessors that kotlin-android-extensions generated for this
// layout, one findViewById each (that compiler plugin no longer exists).
package kotlinx.android.synthetic.main.hs_beacon_item_chat_agent_image

import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

/**
 * Like every accessor here, this looks the view up from containerView on each read, and throws if
 * containerView is null.
 */
internal val LayoutContainer.chatItemImageAgent: android.widget.ImageView get() = containerView!!.findViewById(R.id.chatItemImageAgent)
/**
 * The downloading and error containers are plain Views; their texts, such as
 * chatItemDownloadingText, are looked up by their own ids.
 */
internal val LayoutContainer.chatItemDownloadingContainer: android.view.View get() = containerView!!.findViewById(R.id.chatItemDownloadingContainer)
internal val LayoutContainer.chatItemDownloadingText: android.widget.TextView get() = containerView!!.findViewById(R.id.chatItemDownloadingText)
internal val LayoutContainer.chatItemImageErrorContainer: android.view.View get() = containerView!!.findViewById(R.id.chatItemImageErrorContainer)
/**
 * chatItemTapToRetry is the tappable View and chatItemTapToRetryText its label; each resolves
 * separately.
 */
internal val LayoutContainer.chatItemTapToRetry: android.view.View get() = containerView!!.findViewById(R.id.chatItemTapToRetry)
internal val LayoutContainer.chatItemTapToRetryText: android.widget.TextView get() = containerView!!.findViewById(R.id.chatItemTapToRetryText)
internal val LayoutContainer.chatItemImageDownloadFailed: android.widget.TextView get() = containerView!!.findViewById(R.id.chatItemImageDownloadFailed)
/**
 * Name and type match the attachment layout's accessor, but this one resolves against this
 * layout's container.
 */
internal val LayoutContainer.chatItemAuthorAvatar: com.melvinia.beacon.internal.ui.common.widget.BeaconAvatarView get() = containerView!!.findViewById(R.id.chatItemAuthorAvatar)
internal val LayoutContainer.chatItemRootContainer: android.view.ViewGroup get() = containerView!!.findViewById(R.id.chatItemRootContainer)
