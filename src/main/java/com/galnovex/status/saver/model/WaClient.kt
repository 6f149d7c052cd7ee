package com.galnovex.status.saver.model

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.galnovex.status.saver.extensions.supportsSaf
import utils.PermissionUtils

/**
 * The supported messenger clients and where each keeps the statuses it has downloaded.
 */
enum class WaClient(val displayName: String, val packageName: String, private val mediaFolder: String) {
    WHATSAPP("WhatsApp", "com.whatsapp", "WhatsApp"),
    WHATSAPP_BUSINESS("WhatsApp Business", "com.whatsapp.w4b", "WhatsApp Business");

    /** Status folders relative to the storage root: the legacy one first, then the scoped one. */
    val directoryPath: List<String>
        get() = listOf("$mediaFolder/Media/.Statuses", scopedPath)

    /** The `path` of a tree Uri granted on the scoped status folder (or a folder below it). */
    val safDirectoryPath: String
        get() = "/tree/primary:$scopedPath"

    /** Document id of the scoped status folder in the external-storage documents provider. */
    val documentId: String
        get() = "primary:$scopedPath"

    private val scopedPath: String
        get() = "Android/media/$packageName/$mediaFolder/Media/.Statuses"

    fun getLaunchIntent(packageManager: PackageManager): Intent? = packageManager.getLaunchIntentForPackage(packageName)

    /** With the document picker, a persisted read grant on its folder; otherwise the storage permission. */
    fun hasPermissions(context: Context): Boolean =
        if (supportsSaf()) context.contentResolver.persistedUriPermissions.any { it.isReadPermission && covers(it.uri.path) }
        else PermissionUtils.hasStoragePermission(context)

    fun releasePermissions(context: Context): Boolean {
        val granted = context.contentResolver.persistedUriPermissions.filter { covers(it.uri.path) }
        granted.forEach {
            context.contentResolver.releasePersistableUriPermission(it.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return granted.isNotEmpty()
    }

    fun covers(treePath: String?): Boolean = treePath != null && treePath.startsWith(safDirectoryPath)
}
