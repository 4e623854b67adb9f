/*
 * Turns URI strings into Attachments. Each string is parsed, only content and file URIs are kept,
 * and each kept URI is paired with a DocumentFileCompat resolved according to its scheme.
 */
package com.melvinia.beacon.attachments

import android.content.Context
import android.net.Uri
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.internal.ui.extensions.isContentScheme
import com.melvinia.beacon.internal.ui.extensions.isFileScheme
import java.io.File

class AttachmentFactory(private val context: Context) {

    /**
     * Returns null for any other scheme; the file branch asserts that the path is non-null.
     */
    private fun resolveAttachment(uri: Uri): DocumentFileCompat? {
        return when {
            uri.scheme == "content" -> DocumentFileCompat.fromSingleUri(context, uri)
            uri.scheme == "file" -> DocumentFileCompat.fromFile(File(uri.path!!))
            else -> null
        }
    }

    fun createAttachments(uris: List<String>): List<Attachment> =
        uris.map { Uri.parse(it) }
            .filter { it.isContentScheme || it.isFileScheme }
            .map { uri ->
                Attachment(uri.toString(), resolveAttachment(uri)!!)
            }
}
