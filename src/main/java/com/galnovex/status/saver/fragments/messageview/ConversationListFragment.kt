/*
 * Shows saved conversations in a list, with a switch that turns the message-view feature on or off
 * and an empty view whose two buttons change meaning with that setting. onViewCreated binds the
 * layout, builds the adapter with a data observer, and feeds it from the activity-scoped view
 * model's conversations. Switch changes write the preference; turning it off needs confirmation
 * and then deletes all messages. Programmatic switch changes go through setSwitchChecked so
 * onCheckedChanged skips them. Adapter callbacks either open a delete dialog or navigate to the
 * detail screen.
 */
package com.galnovex.status.saver.fragments.messageview

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton

import androidx.core.view.doOnPreDraw
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapters.ConversationAdapter

import com.galnovex.status.saver.R
import com.galnovex.status.saver.WhatSaveViewModel
import com.galnovex.status.saver.database.Conversation
import com.galnovex.status.saver.databinding.FragmentConversationDeleteBinding
import com.galnovex.status.saver.databinding.FragmentConversationListBinding
import com.galnovex.status.saver.dialogs.BlacklistedSenderDialog
import com.galnovex.status.saver.extensions.doOnResume
import com.galnovex.status.saver.extensions.getIntegerRes
import com.galnovex.status.saver.extensions.hasAllFilesAccess
import com.galnovex.status.saver.extensions.isConnectedToNetwork
import com.galnovex.status.saver.fragments.base.BaseFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import listeners.ConversationListener

import org.koin.androidx.viewmodel.ext.android.activityViewModel

import com.google.android.material.transition.MaterialFadeThrough

import utils.isNullOrEmpty
import utils.isMessageViewEnabled
import utils.prefs

class ConversationListFragment :
    BaseFragment(R.layout.fragment_conversation_list),
    CompoundButton.OnCheckedChangeListener, ConversationListener {
    private var binding: FragmentConversationListBinding? = null
    private var adapter: ConversationAdapter? = null
    /**
     * Set just before a programmatic isChecked change and cleared by the next onCheckedChanged
     * call.
     */
    private var suppressCheckEvent = false

    /**
     * Throws if called before onViewCreated assigns the binding.
     */
    private fun getBinding() = binding!!
    /**
     * Scoped to the hosting activity, so the conversations data and delete calls are shared with
     * other fragments of that activity.
     */
    private val viewModel by activityViewModel<WhatSaveViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentConversationListBinding.bind(view)
        // The enter transition waits until the view is about to draw its first frame, so the fade
        // runs on a laid-out view.
        postponeEnterTransition()
        view.doOnPreDraw {
            startPostponedEnterTransition()
        }
        enterTransition = MaterialFadeThrough()
            .apply {
                addTarget(view)
            }
        reenterTransition = MaterialFadeThrough()
            .apply {
                addTarget(view)
            }
        // Starts with an empty list, and the observer is registered here so that data changes
        // reach adapterObserver and update the empty view.
        adapter = ConversationAdapter(requireContext(), arrayListOf(), this)
            .apply { registerAdapterDataObserver(adapterObserver) }
        getBinding().toolbar.setTitle(R.string.conversations)
        // The toolbar becomes the activity's action bar, so the menu from onCreateMenu appears in
        // it.
        requireStatusesActivity().setSupportActionBar(getBinding().toolbar)
        setupSwitch()
        setupRecyclerView()
        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed.
        viewModel.conversations.observe(viewLifecycleOwner) {
            adapter?.submitList(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // On each resume, if all-files access is missing, the fragment leaves by navigating up.
        doOnResume {
            if (!it.hasAllFilesAccess()) {
                findNavController().navigateUp()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the list from the destroyed view; a new adapter and observer are created in the
        // next onViewCreated.
        getBinding().recyclerView.layoutManager = null
        adapter?.unregisterAdapterDataObserver(adapterObserver)
        adapter = null
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (suppressCheckEvent) {
            suppressCheckEvent = false
            return
        }
        // Turning off takes effect only on the positive button, which clears the preference,
        // relabels the buttons and deletes all messages. The negative button or a cancel re-checks
        // the switch without re-entering this method.
        if (!isChecked) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.disable_title)
                .setMessage(R.string.disable_message)
                .setPositiveButton(R.string.disable_confirm) { _, _ ->
                    setFeatureEnabled(false)
                    refreshButtonLabels()
                    viewModel.deleteAllMessages()
                }
                .setNegativeButton(R.string.disable_cancel) { _, _ ->
                    setSwitchChecked(buttonView, true)
                }
                .setOnCancelListener {
                    setSwitchChecked(buttonView, true)
                }
                .show()
        } else {
            // Turning on is stored at once. Then, once resumed, if isConnectedToNetwork(false) is
            // false, the switch is unchecked with its callback suppressed.
            setFeatureEnabled(true)
            refreshButtonLabels()
            doOnResume { context ->
                if (!context.isConnectedToNetwork(false)) {
                    setSwitchChecked(buttonView, false)
                }
            }
        }
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.conversation_list, menu)
        // Two items are dropped from the inflated menu, leaving the blacklist and clear entries
        // handled in onMenuItemSelected.
        menu.removeItem(R.id.menu_item_first)
        menu.removeItem(R.id.menu_item_second)
    }

    private fun setupRecyclerView() {
        getBinding().recyclerView.setHasFixedSize(true)
        getBinding().recyclerView.layoutManager = LinearLayoutManager(requireContext())
            .apply { reverseLayout = true }
        getBinding().recyclerView.adapter = adapter
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Blacklist and clear are consumed here by returning true; any other id goes to the base
        // class.
        when (menuItem.itemId) {
            R.id.menu_blacklist -> {
                BlacklistedSenderDialog()
                    .show(childFragmentManager, "BLACKLISTED_SENDER")
                return true
            }
            R.id.menu_clear -> {
                viewModel.deleteAllMessages()
                return true
            }
        }
        return super.onMenuItemSelected(menuItem)
    }

    private fun setupSwitch() {
        // The checked state is set before the listener is attached, so loading the saved value
        // does not trigger onCheckedChanged.
        getBinding().switchView.isChecked = requireContext().prefs.isMessageViewEnabled
        getBinding().switchView.setOnCheckedChangeListener(this)
        // The empty view's buttons do what their labels say: flip the switch, or clear all while it is on.
        getBinding().primaryButton.setOnClickListener { getBinding().switchView.toggle() }
        getBinding().secondaryButton.setOnClickListener {
            if (requireContext().prefs.isMessageViewEnabled) viewModel.deleteAllMessages()
        }
    }

    /**
     * Labels follow the stored preference rather than the switch state. This runs after each
     * preference change and whenever the list turns empty.
     */
    private fun refreshButtonLabels() {
        if (requireContext().prefs.isMessageViewEnabled) {
            getBinding().primaryButton.setText(R.string.disable_feature)
            getBinding().secondaryButton.setText(R.string.clear_all)
        } else {
            getBinding().primaryButton.setText(R.string.enable_feature)
            getBinding().secondaryButton.setText(R.string.enable_feature_hint)
        }
    }

    // The flag makes onCheckedChanged ignore the call caused by this programmatic change.
    private fun setSwitchChecked(button: CompoundButton, value: Boolean) {
        suppressCheckEvent = true
        button.isChecked = value
    }

    private fun setFeatureEnabled(value: Boolean) {
        requireContext().prefs.isMessageViewEnabled = value
    }

    /**
     * Only onChanged is overridden, so the empty view updates on whole-list change notifications
     * and not on item-range ones.
     */
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            // Empty: labels are refreshed, the empty view is shown and overscroll is turned off.
            // Otherwise the empty view is hidden and overscroll comes from the integer resource.
            if (adapter.isNullOrEmpty()) {
                refreshButtonLabels()
                getBinding().emptyView.visibility = View.VISIBLE
                getBinding().recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            } else {
                getBinding().emptyView.visibility = View.GONE
                getBinding().recyclerView.overScrollMode = getIntegerRes(R.integer.overscroll_mode)
            }
        }
    }

    /**
     * The dialog's checkbox is read only when confirm is pressed and is passed as the second
     * argument of deleteConversation; cancel does nothing.
     */
    override fun onConversationDelete(conversation: Conversation) {
        val dialogBinding = FragmentConversationDeleteBinding
            .inflate(layoutInflater)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.delete_conversation_title)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.delete_conversation_confirm) { _, _ ->
                viewModel.deleteConversation(conversation, dialogBinding.checkBox.isChecked)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onConversationClick(conversation: Conversation) {
        // The tapped conversation goes to the detail screen as a navigation argument bundle.
        val args = ConversationDetailFragmentArgs.Builder(conversation).build()
        findNavController().navigate(R.id.action_conversation_to_details, args.toBundle())
    }
}
