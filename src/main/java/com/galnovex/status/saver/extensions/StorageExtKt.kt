package com.galnovex.status.saver.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Environment
import utils.PermissionUtils

/** From Q on, other apps' files are reached through MediaStore and granted document trees. */
fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

/** The status folders are granted through the document tree picker wherever storage is scoped. */
fun supportsSaf(): Boolean = isScopedStorage()

/** From R on, the all-files access; before it, the storage permission. */
fun Context.hasAllFilesAccess(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
    else PermissionUtils.hasStoragePermission(this)

fun Context.copyToClipboard(text: CharSequence) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}
