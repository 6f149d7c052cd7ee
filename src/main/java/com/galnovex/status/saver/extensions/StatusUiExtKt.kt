package com.galnovex.status.saver.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.galnovex.status.saver.model.Status

val isAndroidR: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

val isAndroidTiramisu: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

fun Status.getStatusUri(): Uri = fileUri

/**
 * Opens the status in a viewer; when nothing can open it, callback gets the intent and error = true.
 */
fun Context.previewStatus(uri: Uri, callback: (Intent?, error: Boolean) -> Unit) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, contentResolver.getType(uri))
        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivitySafe(intent) { _, _ -> callback(intent, true) }
}
