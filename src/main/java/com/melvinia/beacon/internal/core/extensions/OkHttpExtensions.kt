/*
 * Supplies OkHttp builder extensions that set connect, read and write timeouts and add request
 * logging, each returning the same builder so calls chain. Timeouts are 30 seconds normally and
 * 240 seconds when debug timeouts are requested.
 */
package com.melvinia.beacon.internal.core.extensions

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

const val CONNECT_TIMEOUT = 30L
const val READ_WRITE_TIMEOUT = 30L

const val DEBUG_CONNECT_TIMEOUT = 240L
const val DEBUG_READ_WRITE_TIMEOUT = 240L

internal fun OkHttpClient.Builder.defaultTimeouts(debugTimeouts: Boolean) = apply {
    val connectTimeout = if (debugTimeouts) DEBUG_CONNECT_TIMEOUT else CONNECT_TIMEOUT
    val readTimeout = if (debugTimeouts) DEBUG_READ_WRITE_TIMEOUT else READ_WRITE_TIMEOUT
    val writeTimeout = if (debugTimeouts) DEBUG_READ_WRITE_TIMEOUT else READ_WRITE_TIMEOUT

    connectTimeout(connectTimeout, TimeUnit.SECONDS)
    readTimeout(readTimeout, TimeUnit.SECONDS)
    writeTimeout(writeTimeout, TimeUnit.SECONDS)
}

internal fun OkHttpClient.Builder.addLoggingInterceptors() = apply {
    val level = HttpLoggingInterceptor()
    // BASIC logs the request and response lines only, without headers or bodies.
    level.level = HttpLoggingInterceptor.Level.BASIC
    addInterceptor(level)
}
