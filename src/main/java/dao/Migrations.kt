package dao

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 1 held only the saved statuses; version 2 adds the caught messages and the selected country.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`sender` TEXT NOT NULL, `text` TEXT NOT NULL, `time` INTEGER NOT NULL, `packageName` TEXT NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `selected_country` (`id` INTEGER NOT NULL, `isoCode` TEXT NOT NULL, " +
                    "`code` TEXT NOT NULL, PRIMARY KEY(`id`))"
        )
    }
}
