package com.melvinia.beacon.internal.core.api.cookies

/**
 * Holds the cookie session state that is sent through on requests to Docs.
 */
internal interface CookieDatastore {
    val cookie: String
    val initialized: Boolean
    /**
     * Mutable, unlike cookie, so the visit and session id can be updated between requests.
     */
    var visit: String
    var sessionId: String
}
