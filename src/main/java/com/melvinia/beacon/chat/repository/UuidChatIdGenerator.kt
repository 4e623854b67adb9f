/*
 * Produces a fresh random UUID string as each new chat id.
 */
package com.melvinia.beacon.chat.repository

import java.util.UUID

internal class UuidChatIdGenerator : ChatIdGenerator {
    override fun generateId(): String {
        return UUID.randomUUID().toString()
    }
}
