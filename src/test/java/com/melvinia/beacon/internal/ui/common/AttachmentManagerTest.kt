/*
 * Checks AttachmentManager's size and extension rules by making files of exact sizes in the cache
 * directory and passing their file URIs to copyToLocal. It also checks how saveToTempFile names a
 * downloaded body. copy wraps the suspend call in runBlocking and runCatching, so each test reads
 * either the copied attachment or the thrown refusal from one Result.
 */
package com.melvinia.beacon.internal.ui.common

import android.net.Uri
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttachmentManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = AttachmentManager(AttachmentFiles(context, UriPermissions(context)), BeaconStrings(context, BeaconPreferences(context)))

    /**
     * RandomAccessFile.setLength sets the file to the exact byte count without writing any
     * content. A file already present under the same name is cut or grown to that size.
     */
    private fun file(name: String, size: Long) = File(context.cacheDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

    private fun copy(file: File) = runCatching { runBlocking { manager.copyToLocal(Uri.fromFile(file)) } }

    @Test
    fun `files up to 10 MiB with an allowed extension are copied into the beacon folder`() {
        // 10L * 1024 * 1024 = 10,485,760 bytes, the limit itself, is accepted. One byte more is
        // refused in the last test, so the bound is inclusive.
        val attachment = copy(file("report.pdf", 10L * 1024 * 1024)).getOrThrow()
        assertEquals("report.pdf", attachment.nameWithExtension)
        // The copy keeps its name and lands in a directory whose last path element is beacon.
        assertTrue(File(attachment.toUri().path!!).parentFile!!.endsWith("beacon"))
    }

    @Test
    fun `a download is saved under its own extension, however short or dotted its name`() {
        // Each call builds a four-byte PDF body and keeps only the name of the file that was
        // written.
        fun save(name: String) = manager.saveToTempFile(name, ResponseBody.create(MediaType.parse("application/pdf"), "%PDF")).name
        assertTrue(save("q.pdf").endsWith(".pdf"))
        // A name with an extra dot must still end in its last extension.
        assertTrue(save("invoice.2024.pdf").endsWith(".pdf"))
    }

    @Test
    fun `a larger file or a blocked extension is refused with its reason`() {
        assertTrue(copy(file("video.mp4", 10L * 1024 * 1024 + 1)).exceptionOrNull() is FileTooLarge)
        // Size 10 is far under the limit, so only the extension can cause this refusal. The
        // message keeps the extension in the case it was given.
        val refused = copy(file("setup.EXE", 10)).exceptionOrNull()
        assertTrue(refused is InvalidExtension)
        assertEquals("Files of type .EXE can't be attached", refused!!.message)
    }
}
