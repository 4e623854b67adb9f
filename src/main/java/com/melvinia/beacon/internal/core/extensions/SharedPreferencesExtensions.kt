/*
 * Reads a string preference, giving an empty string when it is absent or null.
 */
package com.melvinia.beacon.internal.core.extensions

import android.content.SharedPreferences

internal fun SharedPreferences.getStringOrEmpty(key: String): String =
    this.getString(key, "") ?: ""
