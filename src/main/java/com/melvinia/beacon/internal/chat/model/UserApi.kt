/*
 * Immutable user record; every field except type may be null, and type defaults to
 * AuthorType.unknown.
 */
package com.melvinia.beacon.internal.chat.model

data class UserApi(
    val id: Long?,
    val type: AuthorType = AuthorType.unknown,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)
