/*
 * A bottom-sheet fragment that offers an app update, built from an AppUpdateInfo that newInstance
 * stores in the arguments. onCreateDialog reads that value back into release and picks one of two
 * dialogs. If a newer version is available, it inflates the binding, routes both buttons to
 * onClick, fills the views and returns a bottom sheet. Otherwise it returns a plain alert with a
 * single OK button. Both paths store the running version code under "KEY_LAST_VERSION". onClick
 * logs which button was pressed and then always dismisses.
 */
package com.galnovex.status.saver.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import com.galnovex.status.saver.AppPreferences
import com.galnovex.status.saver.R
import com.galnovex.status.saver.StatusSaverApp
import com.galnovex.status.saver.WhatSaveViewModel
import com.galnovex.status.saver.logUpdateDialogClick
import com.galnovex.status.saver.extensions.openAppInPlayStore
import com.galnovex.status.saver.extensions.showToast
import com.galnovex.status.saver.update.AppUpdateInfo
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import databinding.DialogUpdateBinding
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import prefs.appPreferences
import prefs.setLastUpdateDialogShownAt

class UpdateDialog : BottomSheetDialogFragment(), View.OnClickListener {

    private val viewModel: WhatSaveViewModel by activityViewModel()

    private var binding: DialogUpdateBinding? = null
    /**
     * Assigned only in onCreateDialog. updateViewContents and onClick read it, so they must not
     * run before that call.
     */
    private lateinit var release: AppUpdateInfo

    companion object {
        /**
         * The "extra_release" key must match the one onCreateDialog reads, or the !! there throws.
         */
        fun newInstance(release: AppUpdateInfo) = UpdateDialog().apply {
            arguments = bundleOf(
                "extra_release" to release
            )
        }
    }

    private fun updateViewContents() {
        // Fills the update_current_version format string with the version number as text.
        getBinding().currentVersion.text = getString(R.string.update_current_version, release.current_app_version.toString())
        // The feature list is shown only when there are features; otherwise the view is hidden.
        if (release.new_features.isNotEmpty()) {
            // Puts one feature per line; for example, ["A", "B"] becomes "A\nB".
            getBinding().versionInfo.text = release.new_features.joinToString("\n")
        } else {
            getBinding().versionInfo.visibility = View.GONE
        }
    }

    /**
     * Throws IllegalStateException while binding is null: before onCreateDialog, and on the
     * no-update path, which never inflates it.
     */
    private fun getBinding() = checkNotNull(binding)

    /**
     * Only the update path registers this listener, so binding is always set when a click arrives
     * here.
     */
    override fun onClick(view: View) {
        if (view == getBinding().btnYes) {
            // Opens the store page for the running app's own package name.
            view.context.openAppInPlayStore(view.context.packageName)
            showToast(R.string.opening_play_store)
            logUpdateDialogClick(
                release.current_app_version.toString(),
                true
            )
        } else if (view == getBinding().btnNo) {
            logUpdateDialogClick(
                release.current_app_version.toString(),
                false
            )
        }
        // Runs for any clicked view, including one that matches neither button.
        dismiss()
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the fragment was created without newInstance's argument.
        release = BundleCompat.getParcelable(
            requireArguments(),
            "extra_release",
            AppUpdateInfo::class.java
        )!!
        return if (release.isNewerVersionAvailable()) {
            binding = DialogUpdateBinding.inflate(layoutInflater)
            getBinding().btnYes.setOnClickListener(this)
            getBinding().btnNo.setOnClickListener(this)
            updateViewContents()
            BottomSheetDialog(requireContext()).apply {
                setContentView(getBinding().root)
                // These values are written when the sheet is actually shown, not when it is
                // created.
                setOnShowListener {
                    appPreferences(this@UpdateDialog)
                        .setLastUpdateDialogShownAt(System.currentTimeMillis())
                    AppPreferences.getInstance(requireContext())
                        .putInt("KEY_LAST_VERSION", StatusSaverApp.getInstance().getVersionCode())
                }
            }
        } else {
            // In this branch the version code is saved only when OK is tapped; dismissing the
            // alert another way saves nothing.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.no_update_available)
                .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                    AppPreferences.getInstance(requireContext())
                        .putInt("KEY_LAST_VERSION", StatusSaverApp.getInstance().getVersionCode())
                    dialogInterface?.dismiss()
                }
                .create()
        }
    }
}
