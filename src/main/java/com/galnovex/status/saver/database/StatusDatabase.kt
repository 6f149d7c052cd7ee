/*
 * Declares the Room database that holds save requests, caught messages and the selected country,
 * and hands out one DAO for each area.
 */
package com.galnovex.status.saver.database

import android.net.Uri
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import dao.CountryDao
import dao.MessageDao
import dao.StatusDao
import data.SaveRequest

@Database(
    entities = [SaveRequest::class, MessageEntity::class, CountryEntity::class],
    version = 2,
    exportSchema = false
)
/**
 * Through UriConverter, Room stores Uri fields as their string form and parses them back with
 * Uri.parse when it reads them.
 */
@TypeConverters(UriConverter::class)
abstract class StatusDatabase : RoomDatabase() {
    abstract fun statusDao(): StatusDao
    abstract fun countryDao(): CountryDao
    abstract fun messageDao(): MessageDao
}

class UriConverter {
    @TypeConverter
    fun fromUri(uri: Uri): String = uri.toString()

    @TypeConverter
    fun toUri(value: String): Uri = Uri.parse(value)
}
