/*
 * Shows the messages of one conversation, taken from the navigation arguments, by observing the
 * activity-scoped view model and feeding each emitted list into a recycler adapter. The fragment
 * is the adapter's action listener: it shares a message's text through a chooser, or asks for
 * confirmation before telling the view model to delete it. The enter transition is postponed in
 * onViewCreated and resumed by a one-shot pre-draw listener just before the view first draws. Once
 * the observed list is empty, the fragment navigates up.
 */
package com.galnovex.status.saver.fragments.messageview

import adapters.MessageAdapter
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.core.view.OneShotPreDrawListener
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.galnovex.status.saver.WhatSaveViewModel
import com.galnovex.status.saver.database.MessageEntity
import com.galnovex.status.saver.extensions.createChooser
import com.galnovex.status.saver.extensions.startActivitySafe
import com.galnovex.status.saver.fragments.base.BaseFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.transition.MaterialFadeThrough
import databinding.ConversationDetailBinding
import listeners.MessageActions
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import com.galnovex.status.saver.R

class ConversationDetailFragment : BaseFragment(R.layout.fragment_conversation_detail),
    MessageActions {

    private var _binding: ConversationDetailBinding? = null

    /**
     * Throws if read before onViewCreated assigns _binding.
     */
    private val binding get() = _binding!!

    private val args by navArgs<ConversationDetailFragmentArgs>()

    private val viewModel: WhatSaveViewModel by activityViewModel()

    /**
     * Read from the navigation arguments on every access.
     */
    private val conversation get() = args.extraConversation

    private var adapter: MessageAdapter? = null

    private fun setupToolbar() {
        binding.toolbar.title = getString(R.string.conversation_title, conversation.displayName)
        requireStatusesActivity().setSupportActionBar(binding.toolbar)
    }

    private fun setupRecycler() {
        // The adapter starts empty and receives this fragment as its listener for share and delete
        // actions.
        adapter = MessageAdapter(requireContext(), mutableListOf(), this)
        binding.messageList.layoutManager = LinearLayoutManager(requireContext())
        binding.messageList.adapter = adapter
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateMenu(menu, menuInflater)

        // Remove buttons from the menu
        menu.removeItem(R.id.menu_search)
        menu.removeItem(R.id.menu_share)
    }

    /**
     * Runs for every list the observer emits; the safe call skips submitting if the adapter is not
     * set yet.
     */
    private fun updateMessages(list: List<MessageEntity>) {
        adapter?.submitList(list)

        // Leave the screen once no messages remain
        if (list.isEmpty()) {
            // For example, deleting the only remaining message emits an empty list, which closes
            // this screen.
            findNavController().navigateUp()
        }
    }

    override fun shareMessage(message: MessageEntity) {
        startActivitySafe(
            createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message.text),
                getString(R.string.share_message)
            )
        )
    }

    /**
     * Only the positive button deletes; the view then updates through the observed list rather
     * than directly.
     */
    override fun confirmDelete(message: MessageEntity) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.delete_message_title)
            .setMessage(R.string.delete_message_body)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.deleteMessage(message)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = ConversationDetailBinding.bind(view)
        // Must come before the listener below, which resumes this transition.
        postponeEnterTransition()
        OneShotPreDrawListener.add(view, TransitionStarter(view, this))
        enterTransition = MaterialFadeThrough().addTarget(view)
        reenterTransition = MaterialFadeThrough().addTarget(view)

        setupToolbar()
        setupRecycler()

        // Bound to the view lifecycle, so updates stop when the view is destroyed.
        viewModel.getMessages(conversation).observe(viewLifecycleOwner, ::updateMessages)
    }

}
