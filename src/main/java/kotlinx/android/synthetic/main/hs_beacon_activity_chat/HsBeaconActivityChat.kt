// Generated-code stand-in: the view accessors that kotlin-android-extensions generated for this
// layout, one findViewById each (that compiler plugin no longer exists).
package kotlinx.android.synthetic.main.hs_beacon_activity_chat

import com.melvinia.beacon.ui.R

/**
 * Each read runs findViewById again and caches nothing. If the view is missing, the non-null type
 * makes the read throw.
 */
internal val android.app.Activity.chatHistoryRecycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.chatHistoryRecycler)
internal val android.app.Activity.chatBottomBar: com.melvinia.beacon.internal.chat.common.widget.ChatComposerView get() = findViewById(R.id.chatBottomBar)
internal val android.app.Activity.chatMessageErrorView: com.melvinia.beacon.internal.ui.common.widget.BeaconMessageView get() = findViewById(R.id.chatMessageErrorView)
internal val android.app.Activity.chatEndedView: com.melvinia.beacon.internal.chat.common.widget.EndChatView get() = findViewById(R.id.chatEndedView)
internal val android.app.Activity.chatSnackCoordinator: android.view.View get() = findViewById(R.id.chatSnackCoordinator)
