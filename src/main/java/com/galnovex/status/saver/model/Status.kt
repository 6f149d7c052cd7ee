/*
 * Fields shared by every status, whether found or saved.
 */
package com.galnovex.status.saver.model

import android.net.Uri

open class Status(
    val type: StatusType,
    val name: String?,
    val fileUri: Uri,
    val dateModified: Long,
    val size: Long,
    val packageName: String?,
    val isSaved: Boolean
)
