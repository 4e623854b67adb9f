package com.melvinia.beacon.internal.chat.extensions

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import timber.log.Timber

/**
 * Filters out emissions that are equal to the last emitted one.
 *
 * */
fun <T> LiveData<T>.getDistinct(): LiveData<T> {
  return MediatorLiveData<T>().apply {
    addSource(
      this@getDistinct,
      object : Observer<T> {
        private var initialized = false
        private var lastObj: T? = null

        // The first emission always passes, and null after a non-null value passes too; only other
        // values equal to the last one are dropped.
        override fun onChanged(obj: T) {
          when {
            !initialized -> initialized = true
            obj == null && lastObj != null -> Unit
            obj == lastObj -> {
              Timber.d("emission ignored as it's either null or equal to last obj")
              return
            }
          }
          lastObj = obj
          // postValue lets the source emit from any thread, but rapid emissions may be merged into
          // the latest.
          postValue(lastObj)
        }
      }
    )
  }
}

/**
 * Returns the stored string for [key], or an empty string when none is stored.
 *
 * */
fun SharedPreferences.getStringOrEmpty(key: String): String =
  this.getString(key, "") ?: ""

/**
 * The default is returned when the key is absent; a stored null still yields an empty string.
 */
fun SharedPreferences.getStringOrEmpty(key: String, default: String): String =
  this.getString(key, default) ?: ""
