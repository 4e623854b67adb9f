/*
 * Enumerates the states a chat event can carry, such as sent, failed or localOnly.
 */
package com.melvinia.beacon.internal.chat.model

internal enum class ChatEventStatus {
    waitingChatCreation,
    subject,
    toUpload,
    sent,
    received,
    failed,
    localOnly
}
