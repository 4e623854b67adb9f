// Generated-code stand-in: the view accessors that kotlin-android-extensions generated for this
// layout, one findViewById each (that compiler plugin no longer exists).
package kotlinx.android.synthetic.main.hs_beacon_item_chat_agent_unfurled_media.view

import com.melvinia.beacon.ui.R

/**
 * Searched under the receiver view on every read; ids shared with other item layouts resolve only
 * within that view.
 */
internal val android.view.View.chatItemUnfurledTitle: android.widget.TextView get() = findViewById(R.id.chatItemUnfurledTitle)
internal val android.view.View.chatItemUnfurledDescription: android.widget.TextView get() = findViewById(R.id.chatItemUnfurledDescription)
internal val android.view.View.chatItemRootContainer: android.view.ViewGroup get() = findViewById(R.id.chatItemRootContainer)
internal val android.view.View.chatItemBubble: android.view.View get() = findViewById(R.id.chatItemBubble)
