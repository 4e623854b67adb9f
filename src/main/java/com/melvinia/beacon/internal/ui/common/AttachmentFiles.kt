/*
 * Turns a Uri into a DocumentFileCompat and copies its content into a private "beacon" folder
 * under the app's files directory. A content-scheme Uri goes through
 * DocumentFileCompat.fromSingleUri, and any other Uri is treated as a filesystem path.
 * copyToTempFile asks UriPermissions for a persistable grant, resolves the document, ensures the
 * folder, copies into a new temp file there and returns that file's Uri.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.net.Uri
import com.melvinia.beacon.attachments.DocumentFileCompat
import com.melvinia.beacon.internal.ui.extensions.extension
import com.melvinia.beacon.internal.ui.extensions.isContentScheme
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Helper class for resolving and copying files
 */
internal class AttachmentFiles(
    private val context: Context,
    private val permissions: UriPermissions
) {
    @Throws(FileNotFoundException::class)
    fun resolveDocumentFile(documentUri: Uri): DocumentFileCompat {
        with(documentUri) {
            return if (isContentScheme) {
                DocumentFileCompat.fromSingleUri(
                    context,
                    this
                )
            } else {
                // A Uri without a path gives no File to build, so it ends as
                // FileNotFoundException.
                path
                    ?.let { DocumentFileCompat.fromFile(File(it)) }
                    ?: throw FileNotFoundException("Not found: $documentUri")
            }
        }
    }


    fun getCacheDir(): File {
        return context.cacheDir
    }

    fun getFilesDir(): File {
        return context.filesDir
    }

    fun ensureBeaconFolder(parentFolder: File = getFilesDir()): File {
        val dir = File(parentFolder, "$BeaconFolder/")
        if (!dir.exists()) {
            // mkdir creates only this one level and its result is not checked, so parentFolder
            // must already exist.
            dir.mkdir()
        }

        return dir
    }

    fun resetBeaconFolder(parentFolder: File = getFilesDir()): File {
        val rootDir = File(parentFolder, "$BeaconFolder/")
        rootDir.mkdir()
        val children = rootDir.listFiles()
        // File.delete removes plain files and empty folders only, so a non-empty subfolder stays.
        children.forEach {
            it.delete()
        }

        return rootDir
    }

    /**
     * Any failure while copying surfaces as an IOException without the original cause.
     */
    @Throws(IOException::class)
    suspend fun copyToTempFile(uri: Uri): Uri {
        // A missing grant is only logged by UriPermissions, so the copy is still attempted.
        permissions.takePersistablePermission(uri)
        val documentFile = resolveDocumentFile(uri)

        return documentFile.uri.let { documentUri ->
            try {
                val dir = ensureBeaconFolder()
                // The name is hs_, a part createTempFile makes unique, then the document's
                // extension, e.g. hs_4821.pdf.
                val file = File.createTempFile("hs_", ".${documentFile.extension()}", dir)
                documentFile.copyTo(file)

                Uri.fromFile(file)
            } catch (e: Exception) {
                throw IOException("Exception copying content to file")
            }
        } ?: throw IOException("Exception copying content to file")
    }

    companion object {
        private const val BeaconFolder = "beacon"
    }
}
