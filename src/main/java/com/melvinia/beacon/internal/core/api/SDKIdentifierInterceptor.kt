/*
 * Stamps every request with two fixed headers: one names the Android SDK as the origin and one
 * carries a release string. No state is kept, so one instance can serve any number of clients.
 */
package com.melvinia.beacon.internal.core.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class SDKIdentifierInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain == null) {
            throw RuntimeException("Interceptor.chain is null")
        }
        // Both headers use header(), which overwrites any existing value under the same name.
        val newRequest = chain.request()
            .newBuilder()
            .header(originHeaderKey, originHeaderValue)
            .header(releaseHeaderKey, "2.0.2")
            .build()

        return chain.proceed(newRequest)
    }

    companion object {
        private const val originHeaderKey = "Melvinia-Origin"
        private const val originHeaderValue = "Beacon-Android"
        private const val releaseHeaderKey = "Melvinia-Release"
    }
}
