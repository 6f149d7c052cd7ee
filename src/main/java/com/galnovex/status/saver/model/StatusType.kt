/*
 * Maps each status type to its file suffix, MIME type, title and MediaStore collection, and to its
 * save locations. Under scoped storage saves go to relativePath, otherwise to savesDirectory,
 * which lives in a public folder chosen by type.
 */
package com.galnovex.status.saver.model

import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.StringRes
import com.galnovex.status.saver.R
import com.galnovex.status.saver.extensions.buildFileName
import java.io.File

enum class StatusType(val format: String, val mimeType: String, @StringRes val titleRes: Int) {
    IMAGE(".jpg", "image/jpeg", R.string.status_type_image_title),
    VIDEO(".mp4", "video/mp4", R.string.status_type_video_title);

    /**
     * The external MediaStore collection for this type's media.
     */
    val contentUri: Uri
        get() = when (this) {
            IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

    /** Where saves go under scoped storage: the Downloads collection, whose files the type's collection lists too. */
    val relativePath: String
        get() = "${Environment.DIRECTORY_DOWNLOADS}/$SAVES_FOLDER/"

    /**
     * For IMAGE this is the Status Saver folder inside the public Pictures directory, and for
     * VIDEO the same folder name inside Movies.
     */
    val savesDirectory: File
        get() = File(Environment.getExternalStoragePublicDirectory(publicDirectory), SAVES_FOLDER)

    private val publicDirectory: String
        get() = when (this) {
            IMAGE -> Environment.DIRECTORY_PICTURES
            VIDEO -> Environment.DIRECTORY_MOVIES
        }

    /**
     * File naming is left to buildFileName, with this type, the modification time and the index.
     */
    fun getDefaultSaveName(dateModified: Long, index: Int) = buildFileName(this, dateModified, index)

    private companion object {
        const val SAVES_FOLDER = "Status Saver"
    }
}
