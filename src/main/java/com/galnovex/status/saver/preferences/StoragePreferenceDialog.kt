/*
 * Shows a dialog that lists storage locations from the shared view model and lets the user pick
 * one through AppStorage. The locations are requested each time the dialog is shown. Each emission
 * of storageDevicesLiveData either shows the empty message or installs a new Adapter over that
 * list. Each row shows its location's icon and description, adds a primary-storage subtitle when
 * AppStorage reports it as primary, and checks the radio when it is the selected one. The
 * selection lives in AppStorage, not in this fragment, so every bind asks AppStorage again.
 */
package com.galnovex.status.saver.preferences

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.R
import com.galnovex.status.saver.WhatSaveViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import storage.AppStorage
import storage.StorageLocation
import databinding.DialogListBinding
import databinding.ItemStorageBinding

class StoragePreferenceDialog : DialogFragment() {

    private val viewModel by activityViewModel<WhatSaveViewModel>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = DialogListBinding.inflate(layoutInflater)

        // Runs on each emission. An empty list hides the RecyclerView and shows the no-storage
        // message instead.
        viewModel.storageDevicesLiveData.observe(this) {
            if (it.isEmpty()) {
                binding.apply {
                    empty.setText(R.string.no_storage_found)
                    empty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            } else {
                binding.recyclerView.apply {
                    layoutManager = LinearLayoutManager(requireContext())
                    // A new adapter is built for each non-empty emission, holding that exact list.
                    adapter = Adapter(requireContext(), it)
                }
            }
        }

        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.storage)
            .setView(binding.root)
            .setPositiveButton(R.string.ok, null)
            .create()
            .also {
                // The load is deferred until the dialog appears, so the list is fetched afresh
                // every time it is shown.
                it.setOnShowListener { onDialogShow(it) }
            }
    }

    private fun onDialogShow(dialogInterface: DialogInterface) {
        viewModel.loadStorageDevices()
    }

    /**
     * A nested, not inner, class that gets AppStorage through Koin instead of from the fragment.
     */
    class Adapter(
        private val context: Context,
        private val storageVolumes: List<StorageLocation>
    ) : RecyclerView.Adapter<Adapter.StorageViewHolder>(), KoinComponent {

        /**
         * Resolved lazily from Koin on first access.
         */
        private val storageManager: AppStorage by inject()

        fun bindVolume(holder: StorageViewHolder, position: Int) {
            val storage = storageVolumes[position]
            holder.iconView?.setImageResource(storage.iconRes)
            holder.titleView?.text = storage.description
            // The subtitle's visibility is set in both branches because holders are recycled. A
            // row reused from the primary entry would otherwise keep its subtitle.
            if (storageManager.isPrimary(storage)) {
                holder.subtitleView?.setText(R.string.primary_storage)
                holder.subtitleView?.visibility = View.VISIBLE
            } else {
                holder.subtitleView?.visibility = View.GONE
            }
            // The checked state comes from AppStorage on every bind rather than from a flag kept
            // in the adapter.
            holder.checkBox?.isChecked = storageManager.isSelected(storage)
        }

        override fun getItemCount(): Int {
            return storageVolumes.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StorageViewHolder {
            val binding = ItemStorageBinding.inflate(LayoutInflater.from(context), parent, false)
            return StorageViewHolder(binding)
        }

        override fun onBindViewHolder(holder: StorageViewHolder, position: Int) {
            bindVolume(holder, position)
        }

        inner class StorageViewHolder(
            binding: ItemStorageBinding
        ) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

            val iconView = binding.icon
            val titleView = binding.title
            val subtitleView = binding.subtitle
            /**
             * The row's radio view is exposed under the name checkBox.
             */
            val checkBox = binding.radio

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // Uses the holder's current adapter position to find the location that was tapped.
                val storage = storageVolumes[adapterPosition]
                storageManager.select(storage)
                // Rebinds every row so that the previously selected location is unchecked as well.
                // Being an inner class lets the holder call the adapter's method directly.
                notifyDataSetChanged()
            }
        }
    }
}
