/*
 * Wraps a single nullable token string in a data class.
 */
package com.melvinia.beacon.internal.ui.model

internal data class TokenApi(val token: String?)
