/*
 * Unwraps a Retrofit response body, or throws a ChatApiException built from the parsed error.
 */
package com.melvinia.beacon.internal.chat.extensions

import com.melvinia.beacon.internal.chat.api.ApiErrorMapper
import com.melvinia.beacon.internal.chat.api.ChatApiException
import retrofit2.Response

internal inline fun <T> Response<T>.getOrThrow(): T {
  // A successful response with a null body also throws.
  if (isSuccessful && body() != null) return body()!!

  val error = ApiErrorMapper.parseError(this)
  throw ChatApiException(error)
}
