/*
 * Wraps an ErrorApi as a Throwable so callers can test it for HTTP status 404 or 401 and print it.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ErrorApi

internal class ChatApiException(private val error: ErrorApi) : Throwable() {

    fun isNotFound(): Boolean {
        return error.status == 404
    }

    fun isUnauthorized(): Boolean {
        return error.status == 401
    }

    override fun toString(): String = "##### $error #####"
}
