/*
 * Turns a failed Retrofit response into an ErrorApi. A null response gives unknownErrorApi(), and
 * a JSON error body that decodes and passes isValid() is returned as it is. Any other body,
 * whether unreadable, of another shape or invalid, falls back to an ErrorApi built from the HTTP
 * status code and message.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ErrorApi
import com.melvinia.beacon.internal.chat.model.invalidErrorApi
import com.melvinia.beacon.internal.chat.model.unknownErrorApi
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.IOException
import retrofit2.Response

internal class ApiErrorMapper {

    companion object ApiErrorMapperCompanion {

        private val moshi = Moshi.Builder()
            .build()

        fun parseError(response: Response<*>?): ErrorApi {
            if (response == null) {
                return unknownErrorApi()
            }

            val responseBody = response.errorBody()
            val adapter = moshi.adapter(ErrorApi::class.java)
            try {
                // A missing body is decoded as an empty JSON object, and a null decode becomes
                // invalidErrorApi(), so both cases reach the isValid() check instead of throwing.
                val apiErrorApi = adapter.fromJson(responseBody?.string() ?: "{}") ?: invalidErrorApi()
                if (apiErrorApi.isValid()) return apiErrorApi
            } catch (e: IOException) {
                // intentionally no-op
            } catch (e: JsonDataException) {
                // a body of another shape falls back as well
            }

            return ErrorApi(response.code(), response.message())
        }
    }
}
