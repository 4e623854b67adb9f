/*
 * Builds an ACTION_VIEW intent so another app can open a local file. The file is exposed as a
 * FileProvider content URI, its MIME type is guessed from the extension, and the receiver is
 * granted read permission on that URI.
 */
package com.melvinia.beacon.attachments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.ui.common.BeaconFileProvider
import java.io.File

object AttachmentViewIntents {

    fun createViewIntent(context: Context, attachment: File): Intent {
        val appContext = context.applicationContext
        // The authority is the package name followed by BeaconFileProvider's suffix. It has to
        // match a registered FileProvider for getUriForFile to resolve the file.
        val authority = "${appContext.packageName}${BeaconFileProvider.authority}"
        val attachmentUri: Uri = FileProvider.getUriForFile(context, authority, attachment)
        val mime: String? =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(attachmentUri.toString()))
        return Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK lets the intent start from a non-activity context such as the application
            // context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(attachmentUri, mime?.takeIf { it.isNotEmpty() } ?: "*/*")
        }
    }
}
