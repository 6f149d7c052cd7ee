/*
 * Pairs a load's outcome code with its statuses and a loading flag. Each code carries the string
 * resources that a screen shows for that outcome.
 */
package com.galnovex.status.saver.model

import androidx.annotation.StringRes
import com.galnovex.status.saver.R

class StatusQueryResult(
    val code: ResultCode,
    val statuses: List<Status> = emptyList(),
    val isLoading: Boolean = false
) {
    enum class ResultCode(
        @StringRes val titleRes: Int,
        @StringRes val descriptionRes: Int,
        @StringRes val buttonTextRes: Int
    ) {
        /**
         * 0 is not a valid resource id, so Success and Loading carry no text at all.
         */
        Success(0, 0, 0),
        Loading(0, 0, 0),
        NotInstalled(R.string.result_not_installed_title, R.string.result_not_installed_description, R.string.result_not_installed_button),
        PermissionError(R.string.result_permission_title, R.string.result_permission_description, R.string.result_permission_button),
        NoStatuses(R.string.result_no_statuses_title, R.string.result_no_statuses_description, R.string.result_no_statuses_button),
        /**
         * NoSavedStatuses has a title and a description but no button text.
         */
        NoSavedStatuses(R.string.result_no_saved_title, R.string.result_no_saved_description, 0)
    }
}
