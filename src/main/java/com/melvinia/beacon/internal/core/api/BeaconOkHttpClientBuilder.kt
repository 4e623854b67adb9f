/*
 * Builds an OkHttpClient from optional settings that the chained with* setters collect, where each
 * setter stores one value and returns the same builder. build() reads every stored field when it
 * is called, so the setters must run before it, and a later change affects only later builds.
 * Timeouts are always applied. Logging is added only when enabled. The cache and each interceptor
 * are added only when they were set.
 */
package com.melvinia.beacon.internal.core.api

import android.content.Context
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.extensions.addLoggingInterceptors
import com.melvinia.beacon.internal.core.extensions.defaultTimeouts
import okhttp3.Cache
import okhttp3.OkHttpClient

internal class BeaconOkHttpClientBuilder {

    private var cache: Cache? = null
    private var cookieInterceptor: DocsCookieInterceptor? = null
    private var userAgentInterceptor: UserAgentInterceptor? = null
    private var sDKIdentifierInterceptor: SDKIdentifierInterceptor? = null
    private var deviceIdInterceptor: DeviceIdInterceptor? = null
    private val cacheSize: Long = 10 * 1024 * 1024 // 10MB cache size
    private var logsEnabled: Boolean = false

    /**
     * Passed to defaultTimeouts, which chooses the timeout values; it stays false unless
     * withDebugTimeouts(true) is called.
     */
    private var debugTimeouts: Boolean = false

    /**
     * Takes null, so passing null clears a cache set earlier and the client is built without one.
     */
    fun withCache(cache: Cache?): BeaconOkHttpClientBuilder {
        this.cache = cache
        return this
    }

    fun withCookieInterceptor(cookieInterceptor: DocsCookieInterceptor): BeaconOkHttpClientBuilder {
        this.cookieInterceptor = cookieInterceptor
        return this
    }

    fun withUserAgentInterceptor(
        userAgentInterceptor: UserAgentInterceptor
    ): BeaconOkHttpClientBuilder {
        this.userAgentInterceptor = userAgentInterceptor
        return this
    }

    fun withSDKIdentifierInterceptor(
        sdkIdentifierInterceptor: SDKIdentifierInterceptor
    ): BeaconOkHttpClientBuilder {
        this.sDKIdentifierInterceptor = sdkIdentifierInterceptor
        return this
    }

    fun withDeviceIdInterceptor(interceptor: DeviceIdInterceptor): BeaconOkHttpClientBuilder {
        this.deviceIdInterceptor = interceptor
        return this
    }

    private fun createCache(context: Context) = Cache(context.cacheDir, cacheSize)

    fun withLogsEnabled(logsEnabled: Boolean): BeaconOkHttpClientBuilder {
        this.logsEnabled = logsEnabled
        return this
    }

    fun withDebugTimeouts(debugTimeouts: Boolean): BeaconOkHttpClientBuilder {
        this.debugTimeouts = debugTimeouts
        return this
    }

    /**
     * Each call makes a new client from the fields as they are now, so one builder can produce
     * several clients.
     */
    fun build(): OkHttpClient {
        return createOkHttpClient()
    }

    private fun createOkHttpClient(): OkHttpClient {
        // Interceptors run in the order they are added, so each one sees the request as changed by
        // those registered before it.
        return OkHttpClient.Builder()
            .defaultTimeouts(debugTimeouts)
            .apply {
                if (logsEnabled) {
                    addLoggingInterceptors()
                }
                if (cache != null) {
                    cache(cache)
                }
                if (userAgentInterceptor != null) {
                    // The !! is needed because Kotlin cannot smart-cast a mutable property after
                    // the null check, even though it was just tested.
                    addInterceptor(userAgentInterceptor!!)
                }
                if (deviceIdInterceptor != null) {
                    addInterceptor(deviceIdInterceptor!!)
                }
                if (cookieInterceptor != null) {
                    addInterceptor(cookieInterceptor!!)
                }
                if (sDKIdentifierInterceptor != null) {
                    addInterceptor(sDKIdentifierInterceptor!!)
                }
            }
            .build()
    }
}
