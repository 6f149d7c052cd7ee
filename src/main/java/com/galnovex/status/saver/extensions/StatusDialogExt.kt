/*
 * Builds two dialogs: a non-cancelable material alert dialog with a custom layout, and a bottom
 * sheet of actions for one status. showStatusOptions inflates the options binding and waits until
 * the sheet is shown to wire it up. It sets the type label, hides save and delete when they are
 * not allowed, and loads the preview with Glide. Every action dismisses the sheet before calling
 * the matching callback method. The sheet is shown before it is returned, so callers get a live
 * dialog they can dismiss later.
 */
package com.galnovex.status.saver.extensions

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import callbacks.StatusOptionsCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.galnovex.status.saver.R
import com.galnovex.status.saver.model.Status
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import databinding.DialogLayoutBinding
import databinding.StatusOptionsBinding

fun Context.createDialog(): Dialog {
    val builder = MaterialAlertDialogBuilder(this)
    // Inflate with the builder's themed context
    val binding = DialogLayoutBinding.inflate(LayoutInflater.from(builder.context))
    // Because the dialog is not cancelable, back presses and outside touches never close it, so
    // the caller must dismiss it.
    return builder
        .setView(binding.root)
        .setCancelable(false)
        .create()
}

fun Context.showStatusOptions(
    status: Status, canSave: Boolean, canDelete: Boolean,
    callback: StatusOptionsCallback,
): Dialog {
    val binding = StatusOptionsBinding.inflate(LayoutInflater.from(this))

    val dialog = BottomSheetDialog(this).apply {
        setContentView(binding.root)
        // Bind the status options once the dialog is shown
        setOnShowListener {

            // Populate the type label
            binding.run {
                if (status.isVideo) {
                    // Relative bounds put the icon on the start side, so it moves to the right in
                    // right-to-left layouts; the zero ids leave the other three sides empty.
                    typeLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.video_icon,
                        0,
                        0,
                        0
                    )
                    typeLabel.setText(R.string.videoLabel)
                } else {
                    typeLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.image_icon,
                        0,
                        0,
                        0
                    )
                    typeLabel.setText(R.string.imageLabel)
                }
            }

            // Setup save action
            setupSaveAction(binding, canSave) {
                // The sheet is dismissed first, so it is already closing when the callback runs.
                dismiss()
                callback.onSave(status)
            }

            // Setup delete action
            setupDeleteAction(binding, canDelete) {
                dismiss()
                callback.onDelete(status)
            }

            // Bind share and copy actions
            bindShareAndCopyActions(binding) {
                dismiss()
                // The clicked view is matched by identity against the two bound views; a click
                // from any other view only dismisses the sheet.
                when (it) {
                    binding.shareAction -> callback.onShare(status)
                    binding.copyAction -> callback.onCopy(status)
                }
            }

            // Load the status preview
            Glide.with(this@showStatusOptions)
                .asBitmap()
                .load(status.fileUri)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(binding.copyAction)
        }
    }
    // Showing the sheet fires the show listener above, which does all of the binding.
    dialog.show()
    return dialog
}

/**
 * Share and copy share one lambda, so the caller must tell them apart by the View it receives.
 */
private fun bindShareAndCopyActions(binding: StatusOptionsBinding, onClick: (View) -> Unit) {
    // Setup share and copy actions
    binding.shareAction.setOnClickListener(onClick)
    binding.copyAction.setOnClickListener(onClick)
}

/**
 * When saving is not allowed, the view gets no listener and GONE also removes the space it took in
 * the layout.
 */
private fun setupSaveAction(binding: StatusOptionsBinding, canSave: Boolean, onClick: (View) -> Unit) {
    if (canSave) {
        // Add save action listener
        binding.saveAction.setOnClickListener(onClick)
    } else {
        // Hide save action
        binding.saveAction.visibility = View.GONE
    }
}

private fun setupDeleteAction(binding: StatusOptionsBinding, canDelete: Boolean, onClick: (View) -> Unit) {
    if (canDelete) {
        // Add delete action listener
        binding.deleteAction.setOnClickListener(onClick)
    } else {
        // Hide delete action
        binding.deleteAction.visibility = View.GONE
    }
}
