// Generated-code stand-in: the view accessors that kotlin-android-extensions generated for this
// layout, one findViewById each (that compiler plugin no longer exists).
package kotlinx.android.synthetic.main.hs_beacon_item_chat_agent_message.view

import com.melvinia.beacon.ui.R

/**
 * Extensions on View, not Activity: they search under the view they are called on, so call them on
 * the item's root.
 */
internal val android.view.View.chatItemRootContainer: android.view.ViewGroup get() = findViewById(R.id.chatItemRootContainer)
internal val android.view.View.chatItemAuthorAvatar: com.melvinia.beacon.internal.ui.common.widget.BeaconAvatarView get() = findViewById(R.id.chatItemAuthorAvatar)
internal val android.view.View.chatItemAuthorName: android.widget.TextView get() = findViewById(R.id.chatItemAuthorName)
internal val android.view.View.chatItemBubble: android.view.View get() = findViewById(R.id.chatItemBubble)
internal val android.view.View.chatItemMessage: android.widget.TextView get() = findViewById(R.id.chatItemMessage)
internal val android.view.View.chatItemLoadingDots: android.widget.ImageView get() = findViewById(R.id.chatItemLoadingDots)
