/*
 * Walks the user through granting storage access, lists the clients whose directory access can be
 * granted through the Storage Access Framework or released, and reloads statuses once access
 * arrives. onCreate registers the result launcher, and onViewCreated binds the views, wires the
 * clicks, observes the client list, joins the event bus and installs the back callback. An access
 * change can arrive three ways: the launcher result for the pending client, the event bus, or the
 * re-check in onResume on Android R. Each of these reloads statuses when access is granted.
 * Leaving is blocked behind a confirmation dialog while the required access is missing.
 */
package com.galnovex.status.saver.fragments.onboard

import listeners.ClientPermissionHandler
import listeners.PermissionStateListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.core.view.doOnPreDraw
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.galnovex.status.saver.WhatSaveViewModel
import com.galnovex.status.saver.extensions.onBackPressedDispatcher
import com.galnovex.status.saver.extensions.copyToClipboard
import com.galnovex.status.saver.extensions.fromHtml
import com.galnovex.status.saver.extensions.isAndroidR
import com.galnovex.status.saver.extensions.showToast
import com.galnovex.status.saver.extensions.supportsSaf
import com.galnovex.status.saver.fragments.base.BaseFragment
import com.galnovex.status.saver.model.WaClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.transition.MaterialFadeThrough
import com.galnovex.status.saver.R
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import adapters.ClientListAdapter
import utils.createPermissionIntent
import utils.handleResult
import utils.hasAccess
import utils.hasRequiredAccess
import utils.requestAccess
import databinding.FragmentOnboardBinding

class OnboardFragment : BaseFragment(R.layout.fragment_onboard), View.OnClickListener,
    PermissionStateListener,
    ClientPermissionHandler {

    private val args: OnboardFragmentArgs by navArgs()

    private val viewModel: WhatSaveViewModel by activityViewModel()

    private var _binding: FragmentOnboardBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; reading it outside that window throws
     * IllegalStateException from checkNotNull.
     */
    private val binding get() = checkNotNull(_binding)

    private var adapter: ClientListAdapter? = null

    /**
     * Set just before the folder picker is launched, so the result callback knows which client to
     * apply the chosen directory to; a result with no pending client is ignored.
     */
    private var pendingClient: WaClient? = null

    private lateinit var permissionRequest: ActivityResultLauncher<Intent>

    /**
     * When nothing needs blocking, the callback removes itself before re-dispatching; otherwise
     * the re-dispatched press would reach this same callback again and never leave the screen.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (shouldInterceptBack()) return
            remove()
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun navigateBack() {
        // The dialog's button can fire after the fragment is no longer shown, and navigating up
        // from a hidden fragment would pop the wrong destination.
        if (!isVisible) return
        findNavController().navigateUp()
    }

    // Returns true when leaving must be blocked; asks for confirmation while access is missing.
    private fun shouldInterceptBack(): Boolean {
        // A back press while the fragment is not visible is consumed without any action.
        if (!isVisible) return true

        return if (!hasRequiredAccess()) {
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.leave_onboarding_title)
                .setPositiveButton(R.string.leave) { _, _ -> navigateBack() }
                .setNegativeButton(R.string.stay, null)
                .show()
            true
        } else false
    }

    private fun handlePermissionResult(res: ActivityResult) {
        val client = pendingClient ?: return
        // handleResult decides whether the returned result counts as granted; on success the list
        // is redrawn so each row re-reads its state through checkPermission.
        val granted = client.handleResult(requireContext(), res)
        if (granted) {
            viewModel.loadAllStatuses()
            adapter?.notifyDataSetChanged()
        }
    }

    private fun setupRecyclerView() {
        // Without SAF support the whole clients section is hidden and adapter stays null, so every
        // adapter?. call in this class then does nothing.
        if (supportsSaf()) {
            adapter = ClientListAdapter(requireContext(), this)
            binding.clientsList.apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = this@OnboardFragment.adapter
            }
        } else {
            binding.clientsContainer.visibility = View.GONE
        }
    }

    private fun updateFabIcon() {
        val iconId = if (hasAccess()) R.drawable.ic_access_granted else R.drawable.ic_access_denied
        binding.fab.setIconResource(iconId)
    }

    private fun updateViewVisibility() {
        val isFirstLaunch = args.isFirstLaunch
        // The layout's default visibility is kept on later visits; only a first launch trims the
        // warning and footer and shows the hint while access is missing.
        if (!isFirstLaunch) return

        binding.permissionWarning.visibility = View.GONE
        binding.footer.visibility = View.GONE
        binding.grantHint.visibility = if (hasAccess()) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Activity Result API requires registration before the fragment reaches STARTED, so
        // this cannot move into a click handler.
        permissionRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res != null) handlePermissionResult(res)
        }
    }

    override fun onDestroyView() {
        // Unregistered before the binding is cleared, so a late event cannot reach updateFabIcon
        // and read a null binding.
        eventBus.unregister(this)
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Reloaded on every start, so clients installed or removed while away show up; the result
        // arrives through clientsLiveData.
        viewModel.loadClients()
    }

    override fun onResume() {
        super.onResume()
        // From Android R the all-files access is given on a system screen, so it is read again on coming back;
        // before R the permission's answer arrives through the event bus.
        if (isAndroidR) onPermissionStateChanged(hasAccess())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentOnboardBinding.bind(view)

        // Hold the enter transition until the view is about to be drawn
        postponeEnterTransition()

        enterTransition = MaterialFadeThrough().addTarget(view)
        reenterTransition = MaterialFadeThrough().addTarget(view)

        view.doOnPreDraw {
            startPostponedEnterTransition()
        }

        binding.fab.setOnClickListener(this)
        binding.backButton.setOnClickListener(this)
        binding.copyPathButton.setOnClickListener(this)
        updateViewVisibility()
        setupRecyclerView()
        updateFabIcon()
        // Tied to viewLifecycleOwner, so updates stop with the view and do not touch a cleared
        // binding.
        viewModel.clientsLiveData.observe(viewLifecycleOwner) {
            adapter?.setClients(it)
        }
        eventBus.register(this)
        onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    override fun onPermissionStateChanged(granted: Boolean) {
        updateFabIcon()
        if (granted) viewModel.loadAllStatuses()
    }

    override fun onClick(view: View) {
        if (view == binding.fab) {
            // Tapping the button when access is already held does nothing.
            if (!hasAccess()) requestAccess()
        } else if (view == binding.copyPathButton) {
            requireContext().copyToClipboard(getString(R.string.copy_path))
        } else if (view == binding.backButton) {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun checkPermission(client: WaClient): Int {
        // Maps the boolean to the 1/0 form the ClientPermissionHandler contract returns to the
        // adapter.
        return if (client.hasPermissions(requireContext())) 1 else 0
    }

    override fun showPermissionDialog(client: WaClient) {
        // A client that already holds access gets a dialog whose positive action releases it; on
        // success statuses reload and the rows redraw.
        if (client.hasPermissions(requireContext())) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.permission_title)
                .setMessage(getString(R.string.permission_message, client.displayName).fromHtml())
                .setPositiveButton(R.string.grant_access) { _, _ ->
                    if (client.releasePermissions(requireContext())) {
                        showToast(R.string.permissions_released)
                        viewModel.loadAllStatuses()
                        adapter?.notifyDataSetChanged()
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else if (supportsSaf()) {
            // Otherwise the SAF folder picker is offered only on devices that support it, showing
            // the directory to choose; on older devices the call shows nothing.
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(getString(R.string.saf_message, client.safDirectoryPath).fromHtml())
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    pendingClient = client
                    permissionRequest.launch(requireContext().createPermissionIntent(client))
                }
                .show()
        }
    }

}
