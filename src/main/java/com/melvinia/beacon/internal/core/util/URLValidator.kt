/*
 * Implements ValidatesUrlContract by delegating each check to Android's URLUtil.isValidUrl,
 * unchanged.
 */
package com.melvinia.beacon.internal.core.util

import android.webkit.URLUtil

internal class URLValidator : ValidatesUrlContract {
    override fun isUrlValid(url: String) =
        URLUtil.isValidUrl(url)
}
