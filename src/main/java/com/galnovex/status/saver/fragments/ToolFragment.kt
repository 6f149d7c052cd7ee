/*
 * Hosts a tools screen with three buttons: one navigates to the message screen, one opens a Play
 * Store listing, and the message view button either sends the user to the notification settings
 * screen or starts observing the shared view model's unlocked flag. Each value that flag delivers
 * runs requestDeviceCredentials. That method navigates to the statuses when the flag is true or
 * the app lock preference is off, and otherwise launches the system credential prompt. The
 * prompt's result comes back through onCredentialsResult, which calls markUnlocked on success and
 * drops the observer on anything else.
 */
package com.galnovex.status.saver.fragments

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.getSystemService
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import com.galnovex.status.saver.R
import com.galnovex.status.saver.WhatSaveViewModel
import com.galnovex.status.saver.databinding.FragmentToolBinding
import com.galnovex.status.saver.extensions.isNotificationListenerEnabled
import com.galnovex.status.saver.extensions.openAppInPlayStore
import com.galnovex.status.saver.fragments.base.BaseFragment
import com.galnovex.status.saver.trackEvent
import com.google.android.material.transition.MaterialFadeThrough
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import utils.PreferencesHelper

class ToolFragment : BaseFragment(R.layout.fragment_tool) {
    private var _binding: FragmentToolBinding? = null
    /**
     * Scoped to the activity, so the unlocked state outlives this fragment's view.
     */
    private val viewModel by activityViewModel<WhatSaveViewModel>()
    private lateinit var credentialsRequestLauncher: ActivityResultLauncher<Intent>
    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val keyguardManager by lazy { requireContext().getSystemService<KeyguardManager>()!! }
    private val binding get() = _binding!!
    /**
     * Kept as a single instance so onCredentialsResult can remove exactly this observer.
     */
    private val unlockObserver = Observer<Boolean> { requestDeviceCredentials(it) }

    // Asks for the device credentials first when the app lock is on, otherwise opens the statuses.
    private fun requestDeviceCredentials(isUnlocked: Boolean) {
        // Once unlocked, the lock prompt is skipped and the statuses open directly.
        if (!isUnlocked && PreferencesHelper.isAppLockEnabled(PreferencesHelper.getPreferences(this))) {
            val credentialsIntent = keyguardManager.createConfirmDeviceCredentialIntent(
                getString(R.string.unlock_title), getString(R.string.unlock_description)
            )

            // The intent is null when the device has no secure lock screen, so there is nothing to
            // confirm and markUnlocked is called instead.
            if (credentialsIntent != null) {
                credentialsRequestLauncher.launch(credentialsIntent)
            } else {
                viewModel.markUnlocked()
            }
        } else {
            NavHostFragment.findNavController(this).navigate(R.id.action_tool_to_statuses)
        }
    }

    private fun onMessageClick(view: View) {
        trackEvent("MessageFragment", "Message a number")
        NavHostFragment.findNavController(this).navigate(R.id.action_tool_to_message)
    }

    private fun onMessageViewClick(view: View) {
        trackEvent("ConversationListFragment", "Message view")
        if (requireContext().isNotificationListenerEnabled()) {
            observeViewModel()
        } else {
            NavHostFragment.findNavController(this).navigate(R.id.action_tool_to_notification_settings)
        }
    }

    private fun onNewsAppClick(view: View) {
        trackEvent("ConversationListFragment", "News App view")
        context?.openAppInPlayStore("com.galnovex.news")
    }

    private fun onCredentialsResult(result: ActivityResult) {
        when (result.resultCode) {
            Activity.RESULT_OK -> viewModel.markUnlocked()

            else -> {
                // On cancel or failure the observer is dropped, so later unlocks
                // neither prompt nor navigate until the message view button observes again.
                viewModel.unlocked.removeObserver(unlockObserver)
            }
        }

    }

    private fun observeViewModel() {
        // Tied to the view lifecycle, and LiveData hands an already set value to the observer as
        // soon as it becomes active, so a click can navigate at once.
        viewModel.unlocked.observe(viewLifecycleOwner, unlockObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view this binding wraps is gone, so binding throws until the next onViewCreated.
        _binding = null

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentToolBinding.bind(view)
        binding.messageButton.setOnClickListener(::onMessageClick)
        binding.messageViewButton.setOnClickListener(::onMessageViewClick)
        binding.newsAppButton.setOnClickListener(::onNewsAppClick)
        requireStatusesActivity().setSupportActionBar(binding.toolbar)
        // Registered in onViewCreated, before the fragment starts; the lateinit launcher is only
        // used from the observer, which a later click attaches.
        credentialsRequestLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onCredentialsResult)
        // The enter transition waits for the first pre-draw so the fade runs on a laid-out view.
        postponeEnterTransition()
        view.doOnPreDraw { startPostponedEnterTransition() }
        enterTransition = MaterialFadeThrough().addTarget(view)
        reenterTransition = MaterialFadeThrough().addTarget(view)
    }
}
