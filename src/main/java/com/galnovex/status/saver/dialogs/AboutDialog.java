/*
 * Builds the app's about dialog from a view binding, showing the version name and wiring its
 * buttons to sharing, Play Store, email and license actions. Each click handler is a static method
 * that gets the dialog instance from its listener lambda and calls back into the fragment for
 * context, strings and activity starts. The dialog's close button has no listener and so only
 * dismisses it, while the neutral button opens the license screen.
 */
package com.galnovex.status.saver.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;

import com.galnovex.status.saver.StatusSaverApp;
import com.galnovex.status.saver.activities.LicenseActivity;
import com.galnovex.status.saver.extensions.AndroidExtKt;

import databinding.AboutDialogBinding;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.galnovex.status.saver.R;

public final class AboutDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AboutDialogBinding binding = AboutDialogBinding.inflate(getLayoutInflater());
        binding.versionText.setText(getString(R.string.versionFormat, StatusSaverApp.getInstance().getVersionName()));
        binding.shareButton.setOnClickListener(view -> onShareClicked(this, view));
        binding.noOpView.setOnClickListener(view -> onNoOpClicked(view));
        binding.rateButton.setOnClickListener(view -> onRateClicked(this, view));
        binding.storeButton.setOnClickListener(view -> onStoreClicked(this, view));
        binding.emailButton.setOnClickListener(view -> onEmailClicked(this, view));
        // Passing null as the close button's listener leaves the default alert-dialog behaviour,
        // which dismisses the dialog and does nothing else.
        return new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.aboutTitle).setView(binding.getRoot()).setPositiveButton(R.string.close, null).setNeutralButton(R.string.licenses, (dialogInterface, which) -> onLicenseClicked(this, dialogInterface, which)).create();
    }

    private static void onShareClicked(AboutDialog aboutDialog, View view) {
        aboutDialog.shareApp();
    }

    // Consumes the click without doing anything.
    private static void onNoOpClicked(View view) {
    }

    private static void onRateClicked(AboutDialog aboutDialog, View view) {
        // getContext returns null once the fragment is detached, so a late click returns without
        // acting instead of throwing from requireContext.
        Context context = aboutDialog.getContext();
        if (context != null) {
            String packageName = aboutDialog.requireContext().getPackageName();
            AndroidExtKt.openAppInPlayStore(context, packageName);
        }
    }

    /**
     * Same path as the rate handler: both buttons open this app's own package in the Play Store.
     */
    private static void onStoreClicked(AboutDialog aboutDialog, View view) {
        Context context = aboutDialog.getContext();
        if (context != null) {
            String packageName = aboutDialog.requireContext().getPackageName();
            AndroidExtKt.openAppInPlayStore(context, packageName);
        }
    }

    private static void onEmailClicked(AboutDialog aboutDialog, View view) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail; the support
        // address and subject come from string resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:" + aboutDialog.getString(R.string.supportEmail))).putExtra(Intent.EXTRA_EMAIL, aboutDialog.getString(R.string.supportEmail)).putExtra(Intent.EXTRA_SUBJECT, aboutDialog.getString(R.string.emailSubject));
        aboutDialog.startActivity(AndroidExtKt.createChooser(intent, aboutDialog.getString(R.string.emailChooserTitle)));
    }

    private static void onLicenseClicked(AboutDialog aboutDialog, DialogInterface dialogInterface, int which) {
        aboutDialog.startActivity(new Intent(aboutDialog.requireContext(), LicenseActivity.class));
    }

    private void shareApp() {
        // The share text is formatted with the package name, so whatever the string resource
        // builds from it points at this exact app.
        new ShareCompat.IntentBuilder(requireContext()).setChooserTitle(R.string.shareChooserTitle).setText(getString(R.string.shareAppText, requireContext().getPackageName())).setType("text/plain").startChooser();
    }
}
