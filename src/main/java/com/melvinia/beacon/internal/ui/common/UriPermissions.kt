/*
 * Requests persistent read and write access to a document Uri, and logs instead of failing when
 * the system offers none.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import timber.log.Timber

class UriPermissions(private val context: Context) {
    fun takePersistablePermission(document: Uri) = try {
        context.contentResolver.takePersistableUriPermission(
            document,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    } catch (e: SecurityException) {
        // The SecurityException is swallowed, so callers go on without a grant.
        Timber.log(Log.WARN, e, "We were not offered any persistable permissions")
    }
}
