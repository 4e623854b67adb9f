package com.melvinia.beacon.internal.ui.common.cookies

import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import okhttp3.Response

/**
 * Cookie parser for storing session and visit cookies for subsequent requests
 */
internal class SessionCookieParser(private val datastore: CookieDatastore) {

    /**
     * Stores new cookies from a response
     */
    fun storeSessionCookies(response: Response) {
        response
            .headers("Set-Cookie")
            .forEach {
                // Only the leading name=value pair matters, and cookie attributes after ';' are
                // ignored.
                val cookieStringKeyValue = it.split(";")[0]
                // The name ends at the first '='; the value keeps any later '='.
                val key = cookieStringKeyValue.substringBefore("=")
                val value = cookieStringKeyValue.substringAfter("=", "")

                if (key == SessionCookie) {
                    datastore.sessionId = value
                }
                if (key == VisitCookie) {
                    datastore.visit = value
                }
            }
    }

    companion object {
        private const val VisitCookie = "beacon_docs_visit"
        private const val SessionCookie = "beacon_docs_session_id"
    }
}
