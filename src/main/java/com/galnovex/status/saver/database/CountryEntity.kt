package com.galnovex.status.saver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The selected country; the fixed [id] keeps the table at a single row.
 */
@Entity(tableName = "selected_country")
data class CountryEntity(
    @PrimaryKey val id: Int = 0,
    val isoCode: String,
    val code: String
)
