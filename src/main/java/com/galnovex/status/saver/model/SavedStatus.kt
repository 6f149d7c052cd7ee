/*
 * A status the app has saved: it is always marked as saved and has no package name.
 */
package com.galnovex.status.saver.model

import android.net.Uri
import java.io.File

class SavedStatus(
    type: StatusType,
    name: String?,
    fileUri: Uri,
    dateModified: Long,
    size: Long,
    val filePath: String?
) : Status(type, name, fileUri, dateModified, size, null, true) {

    fun hasFile(): Boolean = !filePath.isNullOrEmpty()

    /**
     * Throws when filePath is null, so callers check hasFile first.
     */
    val file: File
        get() = File(filePath!!)
}
