package utils

import android.Manifest
import android.content.Context
import android.content.UriPermission
import com.galnovex.status.saver.extensions.hasAllFilesAccess
import com.galnovex.status.saver.extensions.hasPermissions
import com.galnovex.status.saver.extensions.isAndroidR
import com.galnovex.status.saver.extensions.isScopedStorage
import com.galnovex.status.saver.model.WaClient

object PermissionUtils {

    /** Request code of the storage permission request; its result arrives in the activity. */
    const val STORAGE_REQUEST_CODE = 1001

    /** Reading is needed everywhere; writing files directly only before scoped storage. */
    fun storagePermissions(): Array<String> =
        if (isScopedStorage()) arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** True when a persisted read grant covers the status folder of a supported client. */
    fun hasPersistedAccess(permissions: List<UriPermission>): Boolean =
        permissions.any { permission -> permission.isReadPermission && WaClient.entries.any { it.covers(permission.uri.path) } }

    /** The storage permission, or from Android R the all-files access that stands for it. */
    fun hasStoragePermission(context: Context): Boolean =
        context.hasPermissions(*storagePermissions()) || isAndroidR && context.hasAllFilesAccess()
}
