package com.melvinia.beacon.internal.common.push.fcm

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.notification2.ChatSyncer
import com.melvinia.beacon.internal.ui.api.ApiClient
import retrofit2.HttpException
import timber.log.Timber

internal class PushTokenRegistrar(
    private val apiClient: ApiClient,
    private val datastore: BeaconDatastore
) : ChatSyncer {

    /**
     * Registration is pending only while the user has an email, a token exists and it is not yet
     * registered.
     */
    override fun isActive(): Boolean {
        return datastore.userHasEmail() &&
            datastore.pushToken.isNotEmpty() &&
            !datastore.pushTokenRegistered
    }

    private fun isSubscribable(conversationId: String): Boolean {
        return datastore.pushTokenRegistered && conversationId.isNotBlank()
    }

    /**
     * Subscribes a conversation to push notifications, registering the push token first if needed.
     * The push token must be registered for the subscription to happen.
     */
    override suspend fun sendMessage(conversationId: String) {
        try {
            if (isActive()) {
                // Registers first because subscribing needs a registered token; a failed flush
                // rethrows into the catch below.
                flush()
            }
            // Skips silently when registration did not succeed or the conversation id is blank.
            if (!isSubscribable(conversationId)) return

            val isSubscribed = apiClient.subscribeToConversation(conversationId)
            if (!isSubscribed) {
                Timber.w("Warning, could not be subscribed for push notifications")
            }
        } catch (e: Exception) {
            Timber.e(
                e,
                "Error subscribing: ${e.message}. There will be no push notifications for this convo $conversationId"
            )
        }
    }

    /**
     * Registers the push token.
     */
    override suspend fun flush() {
        val pushToken = datastore.pushToken
        try {
            val registered = apiClient.registerPushToken(pushToken)
            if (!registered) {
                Timber.w("Push Token registration failed. Is your App ID registered with Example Desk?")
            } else {
                // Set only on success, so isActive stays true and the next sendMessage retries.
                datastore.pushTokenRegistered = true
            }
        } catch (e: Throwable) {
            if (e is HttpException) {
                if (e.code() == 401) {
                    Timber.w("Push Token registration failed with Auth Error. Is the user Logged in to the Beacon")
                } else if (e.code() == 404) {
                    Timber.w("Push Token registration failed with Missing Error. Has a convo been created for this user? if not the user's record may not be saved.")
                } else {
                    Timber.e(e, "Http Error when registering the Push Token")
                }
            } else {
                Timber.e(e, "Error when registering the Push Token")
            }
            // Rethrown after logging so callers see the failure; sendMessage catches it.
            throw e
        }
    }
}
