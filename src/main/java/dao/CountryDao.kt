/*
 * Room access to the one-row selected-country table.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galnovex.status.saver.database.CountryEntity

@Dao
interface CountryDao {
    /**
     * LIMIT 1 returns the single row, or null when nothing has been chosen.
     */
    @Query("SELECT * FROM selected_country LIMIT 1")
    fun getSelectedCountry(): CountryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setSelectedCountry(country: CountryEntity)
}
