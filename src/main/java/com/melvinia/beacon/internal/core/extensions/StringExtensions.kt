/*
 * Checks the whole string against Android's email address pattern.
 */
package com.melvinia.beacon.internal.core.extensions

import android.util.Patterns

internal fun String.isValidForEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()
