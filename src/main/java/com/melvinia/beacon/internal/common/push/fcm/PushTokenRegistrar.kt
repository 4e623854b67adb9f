package com.melvinia.beacon.internal.common.push.fcm

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.notification.PushSubscriptionDelegate
import com.melvinia.beacon.internal.ui.api.ApiClient
import retrofit2.HttpException
import timber.log.Timber

internal class PushTokenRegistrar(
    private val apiClient: ApiClient,
    private val datastore: BeaconDatastore
) : PushSubscriptionDelegate {

    /**
     * Registration is pending only while the user has an email, a token exists and it is not yet
     * registered.
     */
    override fun isRegistrationPending(): Boolean {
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
    override suspend fun subscribeToConversation(conversationId: String) {
        try {
            if (isRegistrationPending()) {
                // Registers first because subscribing needs a registered token; a failed
                // registration rethrows into the catch below.
                registerPushToken()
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
    override suspend fun registerPushToken() {
        val pushToken = datastore.pushToken
        try {
            val registered = apiClient.registerPushToken(pushToken)
            if (!registered) {
                Timber.w("Push Token registration failed. Is your App ID registered with Example Desk?")
            } else {
                // Set only on success, so registration stays pending and the next subscription
                // retries it.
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
            // Rethrown after logging so callers see the failure; subscribeToConversation catches it.
            throw e
        }
    }
}
