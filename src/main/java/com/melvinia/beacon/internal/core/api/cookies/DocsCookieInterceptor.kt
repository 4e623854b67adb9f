/*
 * Adds the datastore's cookie as a Cookie header on each outgoing request once the datastore
 * reports it is initialized; until then, requests pass through unchanged.
 */
package com.melvinia.beacon.internal.core.api.cookies

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Injects the cookies referenced in [CookieDatastore]
 */
internal class DocsCookieInterceptor(private val cookieDatastore: CookieDatastore) : Interceptor {

    private val cookieKey = "Cookie"

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // header() replaces any Cookie value already on the request instead of adding a second
        // one.
        return if (cookieDatastore.initialized) {
            val newRequest = originalRequest.newBuilder()
                .header(cookieKey, cookieDatastore.cookie)
                .build()
            chain.proceed(newRequest)
        } else {
            chain.proceed(originalRequest)
        }
    }
}
