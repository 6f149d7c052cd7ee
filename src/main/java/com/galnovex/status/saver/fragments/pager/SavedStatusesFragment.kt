/*
 * Shows the statuses the app has saved for one status type. Loading starts once in onCreate.
 * onViewCreated observes the view model's saved list for that type and passes each result to
 * showResult. A single delete builds the same request as a multi-item delete by wrapping the one
 * status in a list.
 */
package com.galnovex.status.saver.fragments.pager

import adapters.StatusAdapter
import android.os.Bundle
import android.view.View
import androidx.activity.result.IntentSenderRequest
import com.galnovex.status.saver.extensions.isAndroidR
import com.galnovex.status.saver.fragments.base.AbsPagerFragment
import com.galnovex.status.saver.model.Status
import com.galnovex.status.saver.model.StatusType

/**
 * A page of the statuses saved by the app.
 */
class SavedStatusesFragment : AbsPagerFragment() {

    override fun loadStatuses(type: StatusType) = viewModel.loadSavedStatuses(type)

    /**
     * Reads the latest value held by the saved-status LiveData for this page's type, without
     * observing it.
     */
    override val queryResult get() = viewModel.getSavedStatuses(statusType).value

    override fun createAdapter() = StatusAdapter(requireStatusesActivity(), this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadStatuses(statusType)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.getSavedStatuses(statusType).observe(viewLifecycleOwner) { showResult(it) }
    }

    /**
     * Deletes one saved status the way the selection's delete does: through the system request
     * from Android R on, directly before.
     */
    override fun onDeleteClick(status: Status) {
        if (isAndroidR) {
            // From R on, deleting a file the app does not own needs the user's consent. The view
            // model therefore returns an IntentSender, and the launcher shows that system prompt.
            viewModel.createDeleteRequest(requireContext(), listOf(status)).observe(viewLifecycleOwner) { sender ->
                deletionRequestLauncher.launch(IntentSenderRequest.Builder(sender).build())
            }
        } else {
            // Before R no prompt is needed, so the deletion result goes straight to
            // processDeletionResult.
            viewModel.deleteStatuses(listOf(status)).observe(viewLifecycleOwner) { processDeletionResult(it) }
        }
    }
}
