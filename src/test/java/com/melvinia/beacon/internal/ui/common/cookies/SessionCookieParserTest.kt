/*
 * Feeds one response with four Set-Cookie headers to SessionCookieParser and reads back what
 * SharedPrefsCookieDatastore stored. The expected value keeps two cookies in header order, joined
 * by semicolons. Each is cut at its first attribute, and both the unnamed cookie and the unrelated
 * name are dropped.
 */
package com.melvinia.beacon.internal.ui.common.cookies

import org.robolectric.RuntimeEnvironment
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionCookieParserTest {

    @Test
    fun `only the two docs cookies are kept, whole and without their attributes`() {
        val cookies = SharedPrefsCookieDatastore(RuntimeEnvironment.getApplication())
        // A fresh store reports not initialized until a parse writes to it.
        assertFalse(cookies.initialized)
        val response = Response.Builder()
            .request(Request.Builder().url("http://localhost/docs").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .addHeader("Set-Cookie", "beacon_docs_session_id=s-42; Path=/; HttpOnly")
            .addHeader("Set-Cookie", "tracking=abc; Path=/")
            .addHeader("Set-Cookie", "consent")
            .addHeader("Set-Cookie", "beacon_docs_visit=v=7")
            .build()

        SessionCookieParser(cookies).storeSessionCookies(response)

        assertTrue(cookies.initialized)
        // The visit cookie's value itself contains an equals sign and is kept whole, so the value
        // is not split at every equals sign.
        assertEquals("beacon_docs_session_id=s-42;beacon_docs_visit=v=7", cookies.cookie)
    }
}
