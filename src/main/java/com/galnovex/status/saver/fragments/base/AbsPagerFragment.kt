/*
 * Shows a grid of statuses of one type, read from the fragment arguments, and turns the view
 * model's query results into the list, the refresh spinner and an empty-state message with an
 * action button. onCreate reads the type, and onViewCreated builds the binding, grid and adapter
 * and registers the delete launcher. onDestroyView drops the adapter and binding, so both exist
 * only between those two calls. Share, save, delete and preview actions start view-model calls
 * whose LiveData is observed for the view's lifetime. Their results become snackbars, a progress
 * dialog or a reload of all statuses, and subclasses supply loading and the adapter.
 */
package com.galnovex.status.saver.fragments.base

import adapters.StatusAdapter
import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnovex.status.saver.WhatSaveViewModel
import com.galnovex.status.saver.extensions.createDialog
import com.galnovex.status.saver.extensions.getStatusUri
import com.galnovex.status.saver.extensions.isAndroidR
import com.galnovex.status.saver.extensions.isAndroidTiramisu
import com.galnovex.status.saver.extensions.isVideo
import com.galnovex.status.saver.extensions.previewStatus
import com.galnovex.status.saver.extensions.withContext
import com.galnovex.status.saver.extensions.withView
import com.galnovex.status.saver.extensions.showToast
import com.galnovex.status.saver.extensions.startActivitySafe
import com.galnovex.status.saver.model.Status
import com.galnovex.status.saver.model.StatusQueryResult
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode
import com.galnovex.status.saver.model.StatusType
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import databinding.FragmentPagerBinding
import listeners.SelectionListener
import listeners.StatusActionListener
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import com.galnovex.status.saver.R
import results.DeleteResult
import results.SaveResult
import utils.findClient
import utils.getAccentColor
import utils.isNullOrEmpty
import utils.observeSelectedPage
import utils.requestStoragePermission

abstract class AbsPagerFragment : BaseFragment(R.layout.fragment_pager),
    View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, StatusActionListener, SelectionListener {

    /**
     * Backing field for the view binding. It is set in onViewCreated and cleared in onDestroyView;
     * reading binding outside that span throws.
     */
    private var _binding: FragmentPagerBinding? = null
    protected val binding: FragmentPagerBinding
        get() = _binding!!

    /**
     * Set in onCreate from the "extra_type" argument. If the fragment has no arguments it stays
     * unset, and any read throws.
     */
    protected lateinit var statusType: StatusType
    /**
     * The view model is scoped to the host activity, so every page of the pager shares one
     * instance and its status lists.
     */
    protected val viewModel by activityViewModel<WhatSaveViewModel>()

    /**
     * This is non-null only between onViewCreated and onDestroyView. Callers use safe calls, so
     * callbacks that arrive outside that span do nothing.
     */
    protected var adapter: StatusAdapter? = null
        private set
    /**
     * The dialog is built on first use from requireContext, so that first use must happen while
     * the fragment is attached. It is then reused by every share.
     */
    private val progressDialog by lazy { requireContext().createDialog() }
    /**
     * Assigned in onViewCreated. Only the Android R delete path launches it, and its result goes
     * to onDeleteRequestResult.
     */
    protected lateinit var deletionRequestLauncher: ActivityResultLauncher<IntentSenderRequest>

    /**
     * This reacts only to onChanged, not to item range events, and shows the empty state when the
     * adapter holds no items. It reads binding, so it must be unregistered before the binding is
     * cleared, as onDestroyView does.
     */
    private val emptyStateObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            val isEmpty = adapter.isNullOrEmpty()
            binding.emptyStateView.isVisible = isEmpty
        }
    }

    /**
     * Called by onRefresh and by the action button's fallback branch.
     */
    protected abstract fun loadStatuses(type: StatusType)

    /**
     * This is the latest value of this type's LiveData, or null before any value arrives. In
     * onClick, null falls through to the reload branch.
     */
    protected open val queryResult
        get() = viewModel.getStatuses(statusType).value

    override fun onRefresh() = loadStatuses(statusType)

    /**
     * The title, description and button each show only when the matching resource id in the result
     * code is nonzero. For example, a code with titleRes set and descriptionRes 0 shows the title
     * and hides the description. Text is assigned only for views that are made visible.
     */
    protected fun showResult(result: StatusQueryResult) {
        adapter?.submitStatuses(result.statuses)
        binding.swipeRefresh.isRefreshing = result.isLoading
        if (result.code.titleRes != 0) {
            binding.titleView.text = getString(result.code.titleRes)
            binding.titleView.visibility = View.VISIBLE
        } else {
            binding.titleView.visibility = View.GONE
        }

        if (result.code.descriptionRes != 0) {
            binding.descriptionView.text = getString(result.code.descriptionRes)
            binding.descriptionView.visibility = View.VISIBLE
        } else {
            binding.descriptionView.visibility = View.GONE
        }

        if (result.code.buttonTextRes != 0) {
            binding.actionButton.text = getString(result.code.buttonTextRes)
            binding.actionButton.visibility = View.VISIBLE
        } else {
            binding.actionButton.visibility = View.GONE
        }
    }

    /**
     * The action button's meaning depends on the current result code. A permission error asks for
     * storage permission, and a missing app closes the activity. With no statuses the client app
     * is opened, a load in progress is ignored, and anything else reloads.
     */
    override fun onClick(v: View) {
        if (v == binding.actionButton) {
            when (queryResult?.code) {
                ResultCode.PermissionError -> requestStoragePermission()
                ResultCode.NotInstalled -> requireActivity().finish()
                ResultCode.NoStatuses -> {
                    // If no client is found, the click does nothing.
                    requireContext().findClient()?.let {
                        requireContext().packageManager.run {
                            startActivitySafe(it.getLaunchIntent(this))
                        }
                    }
                }
                ResultCode.Loading -> {}
                else -> loadStatuses(statusType)
            }
        }
    }


    protected abstract fun createAdapter(): StatusAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrongly typed "extra_type" makes type null, and type!! then throws.
        arguments?.let { args ->
            val type = if (isAndroidTiramisu) {
                args.getSerializable("extra_type", StatusType::class.java)
            } else {
                args.getSerializable("extra_type") as? StatusType
            }
            statusType = type!!
        }
    }

    override fun onStart() {
        super.onStart()
        // The fragment receives bus events only while started.
        eventBus.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus.unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentPagerBinding.bind(view)
        binding.swipeRefresh.setOnRefreshListener(this)
        binding.swipeRefresh.setColorSchemeColors(view.context.getAccentColor())
        // The density is truncated to an int before multiplying. For example, a density of 2.75
        // gives 4 * 2 = 8 pixels of padding, not 11.
        val spacing = 4 * resources.displayMetrics.density.toInt()
        binding.recyclerView.setPadding(spacing, spacing, spacing, spacing)
        val columnCount = resources.getInteger(R.integer.grid_span_count)
        binding.recyclerView.layoutManager = GridLayoutManager(requireActivity(), columnCount)
        // The observer is registered before the adapter is attached to the list, so the first full
        // change already updates the empty state.
        adapter = createAdapter().also {
            it.registerAdapterDataObserver(emptyStateObserver)
            binding.recyclerView.adapter = it
        }
        deletionRequestLauncher = registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { onDeleteRequestResult(it) }
        binding.actionButton.setOnClickListener(this)
        // statusesFragment casts parentFragment, so the parent must be an AbsStatusesFragment.
        // Switching pages clears this page's selection.
        val pager = statusesFragment.viewPager
        pager.observeSelectedPage(viewLifecycleOwner) {
            adapter?.clearSelection()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The observer is unregistered before the adapter is dropped, because it reads binding,
        // which is nulled next.
        adapter?.unregisterAdapterDataObserver(emptyStateObserver)
        adapter = null
        _binding = null
    }

    /**
     * The changed flag is ignored, and every call reloads all statuses.
     */
    override fun onStatusesChanged(changed: Boolean) {
        viewModel.loadAllStatuses()
    }

    /**
     * The dialog stays up while the result is loading. Once loading ends, the share intent starts
     * only if the result is ready.
     */
    override fun onShareClick(status: Status) {
        withContext {
            viewModel.shareStatus(status).observe(viewLifecycleOwner) { result ->
                if (result.loading) {
                    progressDialog.show()
                } else {
                    progressDialog.dismiss()
                    if (result.ready) {
                        startActivitySafe(result.shareData.createIntent(requireContext()))
                    }
                }
            }
        }
    }

    /**
     * The preview callback acts only on errors. The snackbar text depends on whether the status is
     * a video.
     */
    override fun onPreviewClick(status: Status) {
        withContext {
            it.previewStatus(status.getStatusUri()) { _, error ->
                if (error) {
                    withView {
                        val message = if (status.isVideo) R.string.video_preview_failed else R.string.image_preview_failed
                        Snackbar.make(it, message, Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * This throws when the fragment has no view, since binding is null then.
     */
    open fun scrollToTop() = binding.recyclerView.smoothScrollToPosition(0)

    /**
     * Share and save mirror the single-status paths but act on the whole selection.
     */
    override fun onMultiSelectionItemClick(item: MenuItem, selection: List<Status>) {
        when (item.itemId) {
            R.id.action_share -> {
                viewModel.shareStatuses(selection).observe(viewLifecycleOwner) { result ->
                    if (result.loading) {
                        progressDialog.show()
                    } else {
                        progressDialog.dismiss()
                        if (result.ready) {
                            startActivitySafe(result.shareData.createIntent(requireContext()))
                        }
                    }
                }
            }

            R.id.action_save -> {
                viewModel.saveStatuses(selection).observe(viewLifecycleOwner) { result ->
                    processSaveResult(result)
                }
            }

            // From Android R on, deletion goes through a system consent request. The outcome
            // arrives in onDeleteRequestResult.
            R.id.action_delete -> if (isAndroidR) {
                viewModel.createDeleteRequest(requireContext(), selection)
                    .observe(viewLifecycleOwner) { sender ->
                        deletionRequestLauncher.launch(IntentSenderRequest.Builder(sender).build())
                    }
            } else {
                // Before Android R the selection is deleted only once the user confirms it.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.delete_statuses_title)
                    .setMessage(getString(R.string.delete_statuses_message, selection.size))
                    .setPositiveButton(R.string.delete) { _, _ ->
                        deleteSelection(selection)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }

        }
    }

    /**
     * Only RESULT_OK approves the deletion. Any other code leaves the statuses untouched and shows
     * no message.
     */
    private fun onDeleteRequestResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.onDeleteRequestApproved()
            showToast(R.string.status_deleted)
        }
    }

    private val statusesFragment get() = parentFragment as AbsStatusesFragment

    /**
     * A status that is already saved asks for confirmation before it is saved again. Otherwise it
     * is saved at once.
     */
    override fun onSaveClick(status: Status) {
        withContext {
            if (status.isSaved) {
                MaterialAlertDialogBuilder(it)
                    .setTitle(R.string.save_again_title)
                    .setMessage(R.string.save_again_message)
                    .setPositiveButton(R.string.save_again) { _, _ ->
                        saveStatus(status)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                saveStatus(status)
            }
        }
    }

    private fun saveStatus(status: Status) {
        viewModel.saveStatus(status).observe(viewLifecycleOwner) { result ->
            processSaveResult(result)
        }
    }

    /**
     * This is the pre-R path and runs only after the user confirms the dialog.
     */
    private fun deleteSelection(selection: List<Status>) {
        viewModel.deleteStatuses(selection).observe(viewLifecycleOwner) {
            processDeletionResult(it)
        }
    }

    /**
     * If all statuses were saved, one message is shown and the list reloads. If only some were
     * saved and savedCount is 1, the snackbar offers View, which previews the first of
     * result.statuses. Otherwise the count is shown, for example 3 in the count string. If none
     * were saved, a failure message appears and nothing reloads.
     */
    private fun processSaveResult(result: SaveResult) {
        withView {
            when {
                result.allSaved -> {
                    Snackbar.make(it, R.string.all_statuses_saved, Snackbar.LENGTH_SHORT).show()
                    viewModel.loadAllStatuses()
                }

                result.anySaved -> {
                    if (result.savedCount == 1) {
                        Snackbar.make(it, R.string.status_saved, Snackbar.LENGTH_SHORT)
                            .setAction(R.string.view) {
                                onPreviewClick(result.statuses.first())
                            }
                            .show()
                    } else {
                        val message = getString(R.string.statuses_saved_count, result.savedCount)
                        Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show()
                    }
                    // Reload the statuses list
                    viewModel.loadAllStatuses()
                }

                else -> {
                    Snackbar.make(it, R.string.save_failed, Snackbar.LENGTH_SHORT).show()
                }
            }
            // The adapter is told the allSaved flag on every outcome, including failure.
            adapter?.setAllSaved(result.allSaved)
        }
    }

    /**
     * cancelled is checked before success, so a result with both flags set counts as cancelled.
     * Only success reloads the statuses.
     */
    protected fun processDeletionResult(result: DeleteResult) {
        withView {
            when {
                result.cancelled -> {
                    Snackbar.make(it, R.string.deletion_cancelled, Snackbar.LENGTH_SHORT).show()
                }

                result.success -> {
                    Snackbar.make(it, R.string.status_deleted, Snackbar.LENGTH_SHORT).show()
                    viewModel.loadAllStatuses()
                }

                else -> {
                    Snackbar.make(it, R.string.deletion_failed, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }
}
