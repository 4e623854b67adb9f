/*
 * Checks that ApiErrorMapper.parseError turns Retrofit error responses, built in memory, into an
 * ErrorApi. A complete JSON error body is kept field by field. A body with no message, or one that
 * is not JSON at all, still yields the HTTP code as its status, which is what ChatApiException's
 * isNotFound and isUnauthorized read.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ErrorApi
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

class ApiErrorMapperTest {

    /**
     * Wraps the body string in a JSON-typed ResponseBody with the given HTTP code.
     */
    private fun error(code: Int, body: String) =
        Response.error<Any>(code, ResponseBody.create(MediaType.parse("application/json"), body))

    @Test
    fun `a valid error body is taken as it is`() {
        val error = ApiErrorMapper.parseError(error(404, """{"status":404,"message":"Chat not found","logRef":"r1"}"""))
        assertEquals(ErrorApi(404, "Chat not found", "r1"), error)
        assertEquals(true, ChatApiException(error).isNotFound())
    }

    @Test
    fun `a body without message or not json falls back to the http code`() {
        assertEquals(401, ApiErrorMapper.parseError(error(401, """{"status":401}""")).status)
        assertEquals(true, ChatApiException(ApiErrorMapper.parseError(error(401, "<html>"))).isUnauthorized())
        // An empty body still produces an ErrorApi, with status 500 taken from the response code.
        assertEquals(500, ApiErrorMapper.parseError(error(500, "")).status)
    }
}
