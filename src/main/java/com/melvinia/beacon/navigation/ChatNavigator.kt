package com.melvinia.beacon.navigation

import android.app.Activity
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.chat.domain.chooser.ChooserActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity

/**
 * Routes Beacon screens into chat. attach opens the chat screen, attachWithAnimation opens the
 * chooser, and detach falls back to the send-message screen.
 */
internal class ChatNavigator(private val chatState: ChatStateManager) : ActivityTracker {

    override fun attach(activity: Activity) {
        ChatActivity.start(activity)
    }

    override fun attachWithAnimation(activity: Activity, animated: Boolean) {
        ChooserActivity.start(activity, animated)
    }

    /**
     * Reports whether a chat is currently active.
     */
    override fun isAttached(): Boolean {
        return chatState.isActive()
    }

    override fun detach(activity: Activity) {
        BeaconSendMessageActivity.Launcher.start(activity)
    }
}
