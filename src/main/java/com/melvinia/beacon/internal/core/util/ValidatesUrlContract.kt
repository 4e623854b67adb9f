/*
 * Contract for a yes-or-no check on a URL string; URLValidator implements it.
 */
package com.melvinia.beacon.internal.core.util

interface ValidatesUrlContract {
    fun isUrlValid(url: String): Boolean
}
