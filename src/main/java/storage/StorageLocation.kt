/*
 * A volume's root directory, its display description and its icon resource.
 */
package storage

import androidx.annotation.DrawableRes
import java.io.File

class StorageLocation(val path: File, val description: String, @DrawableRes val iconRes: Int)
