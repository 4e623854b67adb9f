package com.melvinia.beacon.attachments

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * What the SDK reads of a file the user picked, through a DocumentFile over a content URI or a
 * local file: its name, type, size and bytes.
 */
class DocumentFileCompat private constructor(
    private val document: DocumentFile,
    private val open: () -> InputStream?,
    val storedExtension: String?
) {
    /**
     * Name and type fall back to an empty string when the document reports none.
     */
    val name: String get() = document.name.orEmpty()
    val type: String get() = document.type.orEmpty()
    val uri: Uri get() = document.uri

    fun length(): Long = document.length()

    fun canRead(): Boolean = document.canRead()

    @Throws(FileNotFoundException::class)
    fun copyTo(file: File) {
        // open is invoked on every copy, so each copy gets a fresh stream. A null stream throws.
        val input = open() ?: throw FileNotFoundException("Cannot open $uri")
        // Both streams are closed even if the copy throws. An existing target file is overwritten.
        input.use { file.outputStream().use { output -> it.copyTo(output) } }
    }

    companion object {
        @Throws(FileNotFoundException::class)
        fun fromSingleUri(context: Context, uri: Uri) = DocumentFileCompat(
            DocumentFile.fromSingleUri(context, uri) ?: throw FileNotFoundException("Not found: $uri"),
            { context.contentResolver.openInputStream(uri) },
            null
        )

        /**
         * Only a local file keeps its extension. A content URI leaves storedExtension null.
         */
        fun fromFile(file: File) = DocumentFileCompat(DocumentFile.fromFile(file), { file.inputStream() }, file.extension)
    }
}
