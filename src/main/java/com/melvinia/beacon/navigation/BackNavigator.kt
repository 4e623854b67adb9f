/*
 * Decides how Beacon screens respond to back, based on two datastore flags: whether docs are
 * enabled and whether previous conversations exist. The send-message screen is the only one with
 * its own branch; every other screen goes up.
 */
package com.melvinia.beacon.navigation

import android.content.Intent
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.ui.common.BaseActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.domain.suggestions.BeaconSuggestionsActivity
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary

internal class BackNavigator(private val datastore: BeaconDatastore) {

    /**
     * With docs disabled the screen closes, first reopening conversations if any exist. With docs
     * enabled it goes up like any other secondary screen.
     */
    private fun handleSendMessageBack(activity: BeaconSendMessageActivity): Boolean {
        return if (!datastore.docsEnabled) {
            closeSendMessage(activity)
        } else {
            navigateUp(activity)
        }
    }

    /**
     * Finishes the activity whatever its type and always reports the press as handled.
     */
    fun handleBack(currentActivity: BaseActivity): Boolean {
        currentActivity.finish()
        return true
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing conversations screen forward and finishes the
     * activities above it. This screen finishes in either case.
     */
    private fun closeSendMessage(currentActivity: BeaconSendMessageActivity): Boolean {
        if (datastore.hasPreviousConversations) {
            val intentHome =
                BeaconConversationsActivity.createIntent(currentActivity)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            currentActivity.startActivity(intentHome)
        }

        currentActivity.finish()

        return true
    }

    private fun navigateUp(currentActivity: BaseActivity): Boolean {
        currentActivity.handleUpFromSecondary()
        return true
    }

    /**
     * Example for the send-message screen: docs off and no conversations gives false, while either
     * flag set gives true. The conversations screen follows the docs flag alone, suggestions is
     * always false, and any other screen is true.
     */
    fun isBackBlocked(currentActivity: BaseActivity): Boolean {
        return when (currentActivity) {
            is BeaconSendMessageActivity -> {
                datastore.docsEnabled || datastore.hasPreviousConversations
            }

            is BeaconConversationsActivity -> {
                datastore.docsEnabled
            }

            is BeaconSuggestionsActivity -> {
                false
            }

            else -> {
                true
            }
        }
    }

    /**
     * Every branch returns true, so the press always counts as handled.
     */
    fun onBackPressed(currentActivity: BaseActivity): Boolean {
        return when (currentActivity) {
            is BeaconSendMessageActivity -> {
                handleSendMessageBack(currentActivity)
            }

            else -> {
                navigateUp(currentActivity)
            }
        }
    }
}
