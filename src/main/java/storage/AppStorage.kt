/*
 * Lists the mounted storage volumes as locations and keeps the chosen one in preferences by
 * absolute path. getSelectedVolume matches the stored path against getStorageLocations and falls
 * back to the primary volume. isSelected and select read and write the same key.
 */
package storage

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import com.galnovex.status.saver.R
import utils.prefs
import java.io.File

/**
 * The mounted storage volumes and the one chosen as the root of the status folders (stored by path).
 */
class AppStorage(private val context: Context) {

    private val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

    fun getStorageLocations(): List<StorageLocation> = storageManager.storageVolumes
        .filter { it.state == Environment.MEDIA_MOUNTED }
        .mapNotNull { volume ->
            volume.rootDirectory()?.let {
                StorageLocation(
                    it,
                    volume.getDescription(context),
                    if (volume.isRemovable) R.drawable.ic_storage_removable else R.drawable.ic_storage_internal
                )
            }
        }

    /** The chosen volume, else the primary one. */
    fun getSelectedVolume(): StorageLocation? {
        val locations = getStorageLocations()
        val selected = context.prefs.getString(KEY, null)
        // If the stored path belongs to a volume that is no longer mounted, it matches nothing and
        // the primary volume is returned; with no primary volume either, the result is null.
        return locations.firstOrNull { it.path.absolutePath == selected } ?: locations.firstOrNull { isPrimary(it) }
    }

    @Suppress("DEPRECATION")
    fun getDefaultRootPath(): File = Environment.getExternalStorageDirectory()

    fun isPrimary(location: StorageLocation): Boolean = storageManager.getStorageVolume(location.path)?.isPrimary == true

    fun isSelected(location: StorageLocation): Boolean = getSelectedVolume()?.path == location.path

    fun select(location: StorageLocation) {
        context.prefs.edit().putString(KEY, location.path.absolutePath).apply()
    }

    /**
     * StorageVolume.directory exists only from Android R, so on older versions the getPathFile
     * method is called by reflection.
     */
    private fun StorageVolume.rootDirectory(): File? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) directory
        else StorageVolume::class.java.getMethod("getPathFile").invoke(this) as File?

    companion object {
        private const val KEY = "storage_volume"
    }
}
