/*
 * Validates, copies, stores and packages attachment files for upload and download. copyToLocal
 * resolves a URI through AttachmentFiles, rejects files that are too large or have a bad
 * extension, then copies the file to a temporary file. createFormPart turns a readable file URI
 * into a multipart part for uploadAttachment. saveToTempFile streams a downloaded body into the
 * cache folder. Failures reach the caller as AttachmentError subclasses carrying messages from
 * BeaconStrings.
 */
package com.melvinia.beacon.internal.ui.common

import android.net.Uri
import com.melvinia.beacon.attachments.DocumentFileCompat
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.internal.ui.extensions.extension
import com.melvinia.beacon.internal.ui.extensions.isValidExtension
import com.melvinia.beacon.internal.ui.extensions.nameWithExtension
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.IOError
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Okio

internal class AttachmentManager(private val fileSystem: AttachmentFiles, private val stringResolver: BeaconStrings) {

    /**
     * The file is read only when the request body is written, not when the body is created here.
     */
    private fun createRequestBody(
        path: String,
        mimeType: String
    ) = RequestBody.create(MediaType.parse(mimeType), File(path))

    @Throws(AttachmentError::class)
    private fun validateAttachment(attachment: DocumentFileCompat) {
        try {
            when {
                // A length above 10485760 bytes (10 × 1024 × 1024) fails, while a file of exactly
                // that length passes.
                attachment.length() > 10485760 ->
                    throw FileTooLarge(stringResolver.attachmentSizeError(), attachment)
                !attachment.isValidExtension ->
                    throw InvalidExtension(stringResolver.getInvalidAttachmentExtensionMessage(attachment.extension()), attachment)
            }
        } catch (e: AttachmentError) {
            throw e
        } catch (e: Exception) {
            throw IOError(stringResolver.attachmentErrorText())
        }
    }

    @Throws(IOException::class)
    fun saveToTempFile(filename: String, body: ResponseBody): File {
        // The name is split at the last dot: "report.final.pdf" gives the prefix "report.final"
        // and the suffix ".pdf", and "ab" gives the prefix "ab_" and the suffix ".".
        val tempFile = fileSystem.getCacheDir()
            .let { fileSystem.ensureBeaconFolder(it) }
            .let { folder ->
                val components =
                    if (filename.contains(".")) listOf(filename.substringBeforeLast("."), filename.substringAfterLast("."))
                    else listOf(filename, "")
                // createTempFile adds a random part to the name and needs a prefix of at least
                // three characters, so a shorter one is padded.
                File.createTempFile(components[0].padEnd(3, '_'), ".${components[1]}", folder)
            }

        val source = body.source()
        val sink = Okio.buffer(Okio.sink(tempFile))

        var bytesRead: Long

        // Each pass moves up to 8192 bytes into the sink's buffer, and emit writes them to the
        // file. read returns -1 at the end of the stream, which ends the loop.
        do {
            bytesRead = source.read(sink.buffer(), 8192)
            sink.emit()
        } while (bytesRead > -1)

        // The sink is flushed before it is closed so the last bytes reach the file, and only then
        // is the response source closed.
        sink.flush()
        sink.close()
        source.close()

        return tempFile
    }

    @Throws(AttachmentError::class)
    suspend fun copyToLocal(uri: Uri): Attachment {
        // The document is resolved first so that validation sees its length and extension before
        // any copy is made.
        val attachment = fileSystem.resolveDocumentFile(uri)

        validateAttachment(attachment)

        try {
            val localUri = fileSystem.copyToTempFile(uri)
            return Attachment(localUri.toString(), attachment)
        } catch (ex: RuntimeException) {
            throw IOError(stringResolver.attachmentErrorText())
        }
    }

    @Throws(FileNotFoundException::class)
    fun createFormPart(fileUri: Uri, fileName: String?, formDataName: String = "attachments[]"): MultipartBody.Part {
        val attachment = fileSystem.resolveDocumentFile(fileUri)

        // A null fileName falls back to the document's name with its extension.
        val resolvedFileName = fileName ?: attachment.nameWithExtension()

        // The URI path is later opened directly as a File, so a null path or an unreadable
        // document stops here, naming the resolved file.
        val path = fileUri.path
        if (path == null || !attachment.canRead()) {
            throw FileNotFoundException("Could not read attachment $resolvedFileName")
        }

        // The document's type is used as the part's MIME type and parsed by OkHttp's MediaType.
        val mimeType = attachment.type
        val requestBody = createRequestBody(path, mimeType)

        return MultipartBody.Part.createFormData(formDataName, resolvedFileName, requestBody)
    }

    /**
     * Delegates entirely to AttachmentFiles.resetBeaconFolder.
     */
    fun clearCache() {
        fileSystem.resetBeaconFolder()
    }
}
