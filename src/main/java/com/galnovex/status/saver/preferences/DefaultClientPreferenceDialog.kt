/*
 * Shows a dialog that lists clients from the shared view model and lets the user set or clear a
 * default client, which ClientLoader stores. onCreateDialog inflates the binding, attaches an
 * adapter that uses this fragment as its selection listener, reads the stored client and starts
 * observing clientsLiveData. The clients are only requested once the dialog is shown. Each
 * selection toggles currentClient, saves it and redraws the list. An adapter observer keeps the
 * empty message in step with the item count; it is registered at creation and removed on dismiss.
 */
package com.galnovex.status.saver.preferences

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.R
import com.galnovex.status.saver.WhatSaveViewModel
import com.galnovex.status.saver.extensions.showToast
import com.galnovex.status.saver.extensions.showToastMessage
import com.galnovex.status.saver.model.WaClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import listeners.ClientSelectionListener
import adapters.ClientListAdapter
import databinding.DialogListBinding
import utils.ClientLoader

class DefaultClientPreferenceDialog : DialogFragment(), DialogInterface.OnShowListener, ClientSelectionListener {

    private val viewModel by activityViewModel<WhatSaveViewModel>()

    private lateinit var clientAdapter: ClientListAdapter

    private var currentClient: WaClient? = null
    private var binding: DialogListBinding? = null

    /**
     * Throws if read before onCreateDialog has run or after onDestroy has cleared binding.
     */
    private val requireBinding: DialogListBinding
        get() = binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DialogListBinding.inflate(layoutInflater).apply {
            empty.setText(R.string.no_clients_found)
            recyclerView.layoutManager = LinearLayoutManager(requireContext())

            clientAdapter = ClientListAdapter(root.context, this@DefaultClientPreferenceDialog).also {
                it.registerAdapterDataObserver(adapterObserver)
            }

            recyclerView.adapter = clientAdapter

            // Read before any clients arrive, so that selectionState can mark the stored client on
            // the first bind.
            currentClient = ClientLoader.loadClient(requireContext())
            // The fragment is the lifecycle owner, so updates stop once the fragment is destroyed.
            viewModel.clientsLiveData.observe(this@DefaultClientPreferenceDialog) { clientAdapter.setClients(it) }
        }

        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.default_client)
            .setView(requireBinding.root)
            .setPositiveButton(R.string.ok, null)
            .create()
            .also { it.setOnShowListener(this) }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Removes the observer added in onCreateDialog, so the adapter stops reaching into
        // requireBinding after dismissal.
        clientAdapter.unregisterAdapterDataObserver(adapterObserver)
        super.onDismiss(dialog)
    }

    override fun onShow(dialogInterface: DialogInterface) {
        viewModel.loadClients()
    }

    override fun onClientSelected(client: WaClient) {
        // Tapping the current default clears it. For example, picking A while A is the default
        // gives null, and picking B gives B.
        currentClient = if (client == currentClient) null else client
        if (currentClient == null) showToast(R.string.default_client_removed)
        else showToastMessage(getString(R.string.default_client_set, client.displayName))

        ClientLoader.saveClient(requireContext(), currentClient)
        // Both the old and the new default rows change state, so the whole list is rebound. This
        // also fires adapterObserver.onChanged.
        clientAdapter.notifyDataSetChanged()
    }

    // 1 marks the current default client, 2 any other client
    override fun selectionState(client: WaClient): Int {
        return if (client == currentClient) 1 else 2
    }

    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            requireBinding.empty.apply {
                // The empty message is visible only when the adapter has no items.
                visibility = if (clientAdapter.itemCount == 0) View.VISIBLE else View.GONE
            }
        }
    }
}
