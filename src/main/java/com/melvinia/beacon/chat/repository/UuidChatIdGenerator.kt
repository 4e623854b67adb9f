package com.melvinia.beacon.chat.repository

import java.util.UUID

internal class UuidChatIdGenerator : Tagged {
    override fun getTag(): String {
        // A random UUID, so two calls never share a chat id in practice.
        return UUID.randomUUID().toString()
    }
}
