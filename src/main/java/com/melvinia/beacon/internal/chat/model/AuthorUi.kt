/*
 * Describes a message author for display, with type checks and initials that fall back to a
 * default.
 */
package com.melvinia.beacon.internal.chat.model

internal data class AuthorUi(
    val id: Long?,
    val type: AuthorType = AuthorType.unknown,
    val displayName: String?,
    val initials: String?,
    val photo: String?
) {
    /**
     * Null initials become NA, but an empty string is returned unchanged.
     */
    fun initialsForDisplay() = initials ?: DEFAULT_INITIALS

    val isCustomer get() = type == AuthorType.customer

    val isSystem get() = type == AuthorType.system

    companion object {
        const val DEFAULT_INITIALS = "NA"

        fun emptyAgent() = AuthorUi(
            id = 0,
            type = AuthorType.agent,
            displayName = "",
            initials = "",
            photo = ""
        )
    }
}
