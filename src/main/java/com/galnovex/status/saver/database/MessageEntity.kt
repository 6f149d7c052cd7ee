package com.galnovex.status.saver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message caught from a client's notification.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sender: String,
    val text: String,
    val time: Long,
    val packageName: String
)
