/*
 * Holds an API error; isValid needs a nonzero status and a non-null message.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ErrorApi(
    val status: Int,
    val message: String?,
    val logRef: String? = ""
) {
    fun isValid(): Boolean = (status != 0) && (message != null)
}
