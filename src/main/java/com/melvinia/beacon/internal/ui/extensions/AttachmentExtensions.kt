/*
 * Helpers for attachments that read URIs and intent data and work out a file's extension.
 * Extensions on a block list are rejected. They also open a file in an external viewer. Extension
 * lookup tries three sources in turn and feeds both the name builder and the validity check.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import com.melvinia.beacon.attachments.AttachmentViewIntents
import com.melvinia.beacon.attachments.DocumentFileCompat
import java.io.File

fun Intent?.getDataUri() = this?.data

val Uri.isContentScheme
    get() = scheme == "content"

val Uri.isFileScheme
    get() = scheme == "file"

@Suppress("unused")
fun DocumentFileCompat.nameWithExtension(): String =
    if (name.contains(".", ignoreCase = true)) name
    else "$name.${extension()}"

/**
 * Extension lookup tries three sources in order: the stored extension, then the MIME type mapping,
 * then the text after the last dot in the name. For "archive.tar.gz" with an unmapped type, that
 * gives "gz". If all three fail, the result is empty.
 */
fun DocumentFileCompat.extension(): String =
    when {
        !storedExtension.isNullOrEmpty() -> storedExtension.toString()
        else -> {
            val mimeTypeExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
            when {
                !mimeTypeExtension.isNullOrEmpty() -> mimeTypeExtension
                name.contains(".", ignoreCase = true) -> name.substring(name.lastIndexOf(".") + 1)
                else -> ""
            }
        }
    }

val DocumentFileCompat.isValidExtension
    get() = extension().isValidAttachmentExtension

val String.isValidAttachmentExtension
    @SuppressLint("DefaultLocale")
    get() = !invalidExtensions.contains(toLowerCase())

// File extensions that are rejected as attachments.
private val invalidExtensions = arrayOf(
    "gzquar",
    "zix",
    "swf",
    "sys",
    "lnk",
    "js",
    "com",
    "ozd",
    "ws",
    "aru",
    "bat",
    "drv",
    "pif",
    "bin",
    "dev",
    "vexe",
    "386",
    "php3",
    "vb",
    "vxd",
    "pcx",
    "dxz",
    "sop",
    "boo",
    "cla",
    "cih",
    "s7p",
    "exe_renamed",
    "smtmp",
    "hlw",
    "dyz",
    "fag",
    "dlb",
    "mfu",
    "lik",
    "dyv",
    "bxz",
    "wsc",
    "ska",
    "dllx",
    "fjl",
    "txs",
    "cfxxe",
    "xdu",
    "spam",
    "iws",
    "nls",
    "cxq",
    "dbd",
    "xlv",
    "tko",
    "bhx",
    "atm",
    "vzr",
    "lkh",
    "hsq",
    "bmw",
    "ssy",
    "aepl",
    "dx",
    "lok",
    "plc",
    "bqf",
    "pr",
    "aut",
    "capxml",
    "exe",
    "dmg"
)

/**
 * Builds a view intent for the file and starts it with request code 1010. Any exception thrown
 * while building or launching the intent goes to ifFails instead of propagating.
 */
fun Activity.openFile(file: File, ifFails: (exception: Exception) -> Unit) {
    try {
        startActivityForResult(AttachmentViewIntents.createViewIntent(applicationContext, file), 1010)
    } catch (exception: Exception) {
        ifFails(exception)
    }
}
