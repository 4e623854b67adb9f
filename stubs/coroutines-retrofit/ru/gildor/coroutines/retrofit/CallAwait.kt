// Stand-in for the kotlin-coroutines-retrofit library, which no registry here serves: the members
// the SDK calls, written from its callers on Retrofit's own Call.enqueue.
package ru.gildor.coroutines.retrofit

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * The outcome of a call: a body from a 2xx response, an HTTP error, or a failure to get or read
 * a response.
 */
sealed class Result<out T : Any> {
    class Ok<out T : Any>(val value: T, val response: okhttp3.Response) : Result<T>()
    class Error(val exception: HttpException, val response: okhttp3.Response) : Result<Nothing>()
    class Exception(val exception: Throwable) : Result<Nothing>()
}

fun <T : Any> Result<T>.getOrThrow(): T = when (this) {
    is Result.Ok -> value
    is Result.Error -> throw exception
    is Result.Exception -> throw exception
}

/**
 * Runs the call without blocking; cancelling the coroutine cancels the call.
 */
suspend fun <T : Any> Call<T>.awaitResult(): Result<T> = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            continuation.resume(
                when {
                    !response.isSuccessful -> Result.Error(HttpException(response), response.raw())
                    body == null -> Result.Exception(NullPointerException("Response body is null"))
                    else -> Result.Ok(body, response.raw())
                }
            )
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            if (!continuation.isCancelled) continuation.resume(Result.Exception(t))
        }
    })
    continuation.invokeOnCancellation { cancel() }
}
