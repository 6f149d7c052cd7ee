/*
 * Builds a save record from a status; the copy's file name is the status type's default save name
 * for the given time and index.
 */
package data

import com.galnovex.status.saver.model.Status

object SaveRequests {
    fun create(
        status: Status,
        filePath: String?,
        now: Long = System.currentTimeMillis(),
        index: Int = 0
    ) = SaveRequest(
        status.fileUri,
        status.name,
        status.type.getDefaultSaveName(now, index),
        status.type,
        filePath
    )
}
