package com.melvinia.beacon.notification2

/**
 * Registers the push token and subscribes conversations to push notifications.
 */
internal interface ChatSyncer {

  suspend fun flush()

  fun isActive(): Boolean

  suspend fun sendMessage(conversationId: String)
}
