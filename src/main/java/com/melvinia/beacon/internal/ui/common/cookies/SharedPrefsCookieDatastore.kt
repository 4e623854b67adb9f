/*
 * Keeps the docs session id and visit values in a private SharedPreferences file. Each getter
 * reads the preferences on every access, so cookie and initialized always use the stored values.
 */
package com.melvinia.beacon.internal.ui.common.cookies

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.internal.chat.extensions.getStringOrEmpty
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore

/**
 * Cookie datastore for storing session and visit cookies for subsequent requests
 */
internal class SharedPrefsCookieDatastore(context: Context) : CookieDatastore {
    private val prefsName = "com.melvinia.beacon.cookie_prefs"
    private val sessionIdKey = "com.melvinia.beacon.DOCS_SESSION_ID"
    private val visitKey = "com.melvinia.beacon.DOCS_VISIT"

    private val prefs: SharedPreferences =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    override val cookie: String
        get() {
            // E.g. sessionId "abc" with an empty visit gives
            // "beacon_docs_session_id=abc;beacon_docs_visit=".
            return "beacon_docs_session_id=$sessionId;beacon_docs_visit=${visit}"
        }

    override val initialized: Boolean
        get() {
            return visit.isNotEmpty() || sessionId.isNotEmpty()
        }

    override var sessionId: String
        get() {
            return prefs.getStringOrEmpty(sessionIdKey)
        }
        set(value) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a later get sees the new value.
            prefs.edit()
                .putString(sessionIdKey, value)
                .apply()
        }

    override var visit: String
        get() {
            return prefs.getStringOrEmpty(visitKey)
        }
        set(value) {
            prefs.edit()
                .putString(visitKey, value)
                .apply()
        }
}
