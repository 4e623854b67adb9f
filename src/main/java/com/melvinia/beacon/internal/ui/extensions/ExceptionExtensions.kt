/*
 * Checks whether a Retrofit HTTP failure carries a 404 status code.
 */
package com.melvinia.beacon.internal.ui.extensions

import retrofit2.HttpException

fun HttpException.is404(): Boolean {
    return code() == 404
}
