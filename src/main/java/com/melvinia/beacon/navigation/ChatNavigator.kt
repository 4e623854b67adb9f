/*
 * Implements ContactUsNavigator by starting the chat, chooser or send-message activity from the
 * given Activity. Whether chat is active is answered by ChatStateManager.
 */
package com.melvinia.beacon.navigation

import android.app.Activity
import com.melvinia.beacon.internal.chat.common.ChatStateManager
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.chat.domain.chooser.ChooserActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity

/**
 * Routes Beacon screens into chat: the chat screen, the chooser, or the send-message screen as
 * the fallback.
 */
internal class ChatNavigator(private val chatState: ChatStateManager) : ContactUsNavigator {

    override fun openChat(activity: Activity) {
        ChatActivity.start(activity)
    }

    override fun openChooser(activity: Activity, isRoot: Boolean) {
        ChooserActivity.start(activity, isRoot)
    }

    /**
     * The state is read on each call and never cached here.
     */
    override fun isChatActive(): Boolean {
        return chatState.isActive()
    }

    override fun openSendMessage(activity: Activity) {
        BeaconSendMessageActivity.Launcher.start(activity)
    }
}
