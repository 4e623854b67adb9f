/*
 * Screen states for the views, where Failure and its fatal subclass carry the exception that
 * caused them.
 */
package com.melvinia.beacon.redux

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

interface ViewState {
    open class Failure(val exception: Throwable) : ViewState {
        init {
            // Each Failure logs its exception through Timber as soon as it is built.
            Timber.e(exception)
        }

        val isSdkInitError: Boolean get() = exception is SDKInitException
    }

    object Loading : ViewState
    object Initial : ViewState
    object Completed : ViewState
    object Empty : ViewState
    class FatalFailure(error: Throwable) : Failure(error)
}
