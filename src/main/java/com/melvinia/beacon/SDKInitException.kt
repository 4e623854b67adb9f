/*
 * An IllegalStateException that logs its message on construction, writing each string
 * ArrowLogMessageWrapper yields as a DeveloperError warning.
 */
package com.melvinia.beacon

import android.util.Log
import com.melvinia.beacon.internal.core.util.ArrowLogMessageWrapper

internal class SDKInitException(
    message: String
) : IllegalStateException(message) {

    init {
        logDeveloperError(message)
    }

    fun logDeveloperError(msg: String) {
        ArrowLogMessageWrapper().wrap(msg).forEach {
            Log.w("DeveloperError", it)
        }
    }
}
