/*
 * Adds the datastore's install id to every request it handles, under a fixed device-id header.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class DeviceIdInterceptor(
    private val datastore: BeaconDatastore
) : Interceptor {

    private val headerKey = "Beacon-Device-ID"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        // The chain parameter is declared nullable, so a null is turned into a RuntimeException
        // rather than an IOException.
        if (chain == null) {
            throw RuntimeException("Interceptor.chain is null")
        }
        val newRequest = chain.request()
            .newBuilder()
            .header(
                headerKey,
                datastore.installId
            )
            .build()

        return chain.proceed(newRequest)
    }
}
