/*
 * Helpers that filter, name, describe and open status files. The validity check rejects hidden
 * dot-files and requires the type's format suffix. Saved names join a shared English date pattern,
 * an optional index and the type suffix, while display text follows the device's primary locale.
 */
package com.galnovex.status.saver.extensions

import android.content.Context
import android.content.Intent
import com.galnovex.status.saver.model.Status
import com.galnovex.status.saver.model.StatusType
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.galnovex.status.saver.R

fun StatusType.isValidStatusFile(fileName: String): Boolean =
    !fileName.startsWith(".") && fileName.endsWith(format)

/**
 * Locale.ENGLISH keeps the month abbreviations in file names the same whatever the device language
 * is.
 */
val fileDateFormat: DateFormat by lazy { SimpleDateFormat("MMM_d_yyyy_HH.mm.ss", Locale.ENGLISH) }

fun Status.formatDateModified(context: Context): String {
    val date = Date(dateModified)
    return DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM, DateFormat.SHORT,
        context.resources.configuration.locales[0]
    ).format(date)
}

fun buildFileName(statusType: StatusType?, dateModified: Long, index: Int): String {
    // Create base name
    var baseName = String.format("Status_%s", fileDateFormat.format(Date(dateModified)))
    // Append index
    if (index > 0)
        // An index of 0 or less adds nothing; an index of 2 adds "-2" before the format suffix.
        baseName += "-$index"
    // Append format
    if (statusType != null)
        baseName += statusType.format
    // Return complete name
    return baseName
}

fun Status.getSavedStatusText(context: Context): String =
    context.getString(if (isSaved) R.string.savedLabel else R.string.notSavedLabel)

val Status.isVideo: Boolean get() = type == StatusType.VIDEO

/**
 * The read grant lets the receiving viewer open the content URI.
 */
val Status.createViewIntent get() = Intent(Intent.ACTION_VIEW).setDataAndType(fileUri, type.mimeType)
    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
