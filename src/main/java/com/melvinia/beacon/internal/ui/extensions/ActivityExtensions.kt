/*
 * Extension helpers for activities that handle up navigation, open the system document picker,
 * view a file through the app's file provider, finish with a result code and show a one-button
 * alert. Each call works on the receiving activity; the picker's result comes back to that
 * activity's onActivityResult with request code 1009.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NavUtils
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.ui.common.BeaconFileProvider
import java.io.File

/**
 * Throws if the manifest declares no parent for this activity. When the parent belongs in a new
 * task, it rebuilds the parent's back stack; otherwise it returns to the existing parent and
 * closes this screen.
 */
fun Activity.handleUpFromSecondary() {
    val upIntent = NavUtils.getParentActivityIntent(this)
        ?: throw IllegalStateException("No Parent Activity Intent")
    if (NavUtils.shouldUpRecreateTask(this, upIntent)) TaskStackBuilder.create(this)
        .addNextIntentWithParentStack(upIntent)
        .startActivities()
    else {
        // CLEAR_TOP reuses the parent instance already in the stack instead of stacking a new copy
        // above it.
        startActivity(
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ); finish()
    }
}

fun Activity.openFileSelector() {
    val galleryIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
    galleryIntent.type = "*/*"

    startActivityForResult(galleryIntent, 1009)
}

/**
 * The key must be present, because a missing extra cannot satisfy the non-null String return type
 * and fails at runtime.
 */
fun Activity.getIntentStringExtra(key: String): String = intent.getStringExtra(key)

fun Activity.openFileFromUri(uri: Uri) {
    // Only the URI's path is used, so the URI must point to a local file the provider can share.
    val file = File(uri.path)
    // The authority is the package name with BeaconFileProvider.authority appended, and it must
    // match the provider declared for this app.
    val photoURI = FileProvider.getUriForFile(
        this,
        "${applicationContext.packageName}${BeaconFileProvider.authority}",
        file
    )
    val mimeType = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(photoURI.toString()))
    val intent = Intent(Intent.ACTION_VIEW).apply {
        flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // This comes after the flags assignment, which replaces every flag; granting first would
        // lose the read permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Uses the any-type wildcard when the extension maps to no MIME type.
        setDataAndType(photoURI, if (mimeType == null || mimeType.length <= 0) "*/*" else mimeType)
    }
    startActivity(Intent.createChooser(intent, "Select an application to open the file"))
}

fun Activity.finishWithResult(resultCode: Int) {
    setResult(resultCode)
    finish()
}

fun Activity.showDialog(title: String, message: String, okButton: String = "Okay") {
    val dialog = AlertDialog.Builder(this).create()
    dialog.setTitle(title)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(true)
    dialog.setMessage(message)
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, okButton) { d, _ -> d.dismiss() }
    dialog.show()
}
