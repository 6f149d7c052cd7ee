/*
 * Moves one conversation row through a Parcel. writeToParcel writes the sender, the last message
 * and the time in that order, and CREATOR reads them back in the same order.
 */
package com.galnovex.status.saver.database

import android.os.Parcel
import android.os.Parcelable

/**
 * One sender's messages, with its newest message and that message's time.
 */
data class Conversation(
    val sender: String,
    val lastMessage: String,
    val time: Long
) : Parcelable {

    val displayName: String get() = sender

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sender)
        dest.writeString(lastMessage)
        dest.writeLong(time)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Conversation> {
            override fun createFromParcel(source: Parcel) =
                Conversation(source.readString()!!, source.readString()!!, source.readLong())

            override fun newArray(size: Int) = arrayOfNulls<Conversation>(size)
        }
    }
}
