package com.melvinia.beacon.internal.chat.model

/**
 * Constant names stay lowercase, matching the raw values they are read from.
 */
enum class AuthorType {
    /** A Beacon chat agent */
    agent,

    /** A Beacon chat customer */
    customer,

    /** A system origin */
    system,

    /** An unknown value */
    unknown
}
