package com.melvinia.beacon.notification

/**
 * Registers the push token and subscribes conversations to push notifications.
 */
internal interface PushSubscriptionDelegate {

  suspend fun registerPushToken()

  /**
   * Not suspending, so this can be checked without a coroutine.
   */
  fun isRegistrationPending(): Boolean

  suspend fun subscribeToConversation(conversationId: String)
}
