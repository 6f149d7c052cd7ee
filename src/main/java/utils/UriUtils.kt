package utils

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.galnovex.status.saver.StatusSaverApp
import java.io.File

object UriUtils {

    /** The FileProvider declared in the manifest. */
    const val AUTHORITY = "com.galnovex.status.saver.provider"

    private const val VIEWED_AT = "statuses_viewed_at"

    fun getFileUri(file: File): Uri = FileProvider.getUriForFile(StatusSaverApp.appContext(), AUTHORITY, file)

    /** A status is viewed when it was last modified before the user last left the statuses list. */
    fun isViewed(dateModified: Long): Boolean =
        dateModified < StatusSaverApp.appContext().prefs.getLong(VIEWED_AT, 0)

    fun isFileViewed(file: File): Boolean = isViewed(file.lastModified())

    /** Called when the user leaves the statuses list: what it showed counts as viewed. */
    fun markViewed(context: Context) {
        context.prefs.edit().putLong(VIEWED_AT, System.currentTimeMillis()).apply()
    }
}
