package com.melvinia.beacon.internal.chat.common.media

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment

/**
 * Saves a chat image to the device's Downloads through the system download manager, which shows
 * its own progress; the callback runs once the download has finished.
 */
internal class DownloadHelper(private val context: Context) {

    fun download(url: String, onDownloadCompleted: () -> Unit) {
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment ?: "image")
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = manager.enqueue(request)
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(receiver: Context, intent: Intent) {
                // The completion broadcast arrives for every download the manager finishes. Only
                // this download's id unregisters and calls back; -1 stands for a missing extra.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
                    // Unregistering first means the callback runs at most once per download.
                    context.unregisterReceiver(this)
                    onDownloadCompleted()
                }
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }
}
