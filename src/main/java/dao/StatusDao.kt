/*
 * Reads and writes the saved_statuses table: it records each save, asks whether a row with a given
 * source URI and name exists, and deletes rows by saved file name.
 */
package dao

import android.net.Uri
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import data.SaveRequest

@Dao
interface StatusDao {
    @Insert
    fun insert(request: SaveRequest)

    @Query("SELECT EXISTS(SELECT 1 FROM saved_statuses WHERE sourceUri = :uri AND name = :name)")
    fun isSaved(uri: Uri, name: String?): Boolean

    @Query("DELETE FROM saved_statuses WHERE fileName = :name")
    fun deleteByName(name: String)
}
