package com.melvinia.beacon.internal.chat.data.local.db

import com.melvinia.beacon.internal.chat.model.AuthorType

/**
 * The users the chat knows before any server data: the help bot, which writes the chat's
 * automatic messages, and the system, which writes its line items. Both are seeded into the users
 * table when the database is created.
 */
internal object UserDbSamples {
    const val HELP_BOT_ID = 1L
    const val SYSTEM_ID = 2L

    /**
     * Both seeded users have type system, so only the id tells the help bot from the system user.
     */
    fun helpBot() = UserDb(HELP_BOT_ID, AuthorType.system, "Help Bot", "HB", null)

    fun system() = UserDb(SYSTEM_ID, AuthorType.system, null, null, null)

    /** Stands in for a user the database does not hold. */
    fun empty() = UserDb(0, AuthorType.unknown, null, null, null)
}
