/*
 * Suspending operations on statuses on the device: loading the found or saved list of a type, and
 * saving, deleting and sharing one status or many. The batch forms return a count, a per-status
 * map of Uris, or one ShareData covering the whole list.
 */
package com.galnovex.status.saver.repository

import android.net.Uri
import com.galnovex.status.saver.model.ShareData
import com.galnovex.status.saver.model.Status
import com.galnovex.status.saver.model.StatusQueryResult
import com.galnovex.status.saver.model.StatusType

interface LocalStatusRepository {
    suspend fun deleteStatus(status: Status): Boolean
    suspend fun deleteStatuses(statuses: List<Status>): Int
    suspend fun saveStatus(status: Status, filePath: String?): Uri?
    suspend fun saveStatuses(statuses: List<Status>): Map<Status, Uri?>
    suspend fun getStatuses(type: StatusType): StatusQueryResult
    suspend fun getSavedStatuses(type: StatusType): StatusQueryResult
    suspend fun shareStatus(status: Status): ShareData
    suspend fun shareStatuses(statuses: List<Status>): ShareData
}
