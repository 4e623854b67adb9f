package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.chat.model.AuthorType

/**
 * A chat participant: the customer, an agent, the help bot or the system.
 */
@Entity(tableName = "users")
internal data class UserDb(
    @PrimaryKey val id: Long,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)
