package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.melvinia.beacon.analytics.KoinStarter
import com.melvinia.beacon.internal.core.data.BeaconPreferences

/**
 * Starts with the host app, before its Application.onCreate, creates the one datastore the SDK
 * uses, with the host app's package name as its app id, and starts the SDK's Koin graph. It serves
 * no content.
 */
class BeaconInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Context is non-null from onCreate onwards. The datastore is assigned before Koin starts.
        datastore = BeaconPreferences(context!!.applicationContext).also { it.appId = context!!.packageName }
        KoinStarter.start(context!!.applicationContext)
        // Returning true reports the provider as loaded. The content methods below return null or
        // 0 because nothing is served.
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        /**
         * Stays null until onCreate runs. datastore() throws rather than handing out null.
         */
        private var datastore: BeaconDatastore? = null

        @JvmStatic
        internal fun datastore(): BeaconDatastore = datastore
            ?: throw SDKInitException("Beacon is not initialised: BeaconInitProvider has not started. Is it merged into the app's manifest?")
    }
}
