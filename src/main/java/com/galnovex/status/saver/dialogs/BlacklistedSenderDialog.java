/*
 * Lists the senders stored as blacklisted in preferences and lets the user unblock one after a
 * confirmation. Picking a list item opens a second dialog, and confirming it removes that sender
 * through PreferencesHelper using the application-wide preferences.
 */
package com.galnovex.status.saver.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.galnovex.status.saver.R;
import com.galnovex.status.saver.StatusSaverApp;
import com.galnovex.status.saver.extensions.AndroidExtKt;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Set;

import utils.PreferencesHelper;

public final class BlacklistedSenderDialog extends DialogFragment {
    /**
     * which is a position in the array captured when the list was built, so it picks the sender
     * the user tapped.
     */
    private static void onSenderSelected(BlacklistedSenderDialog blacklistedSenderDialog, String[] senders, DialogInterface dialogInterface, int which) {
        blacklistedSenderDialog.confirmUnblock(senders[which]);
    }

    private void confirmUnblock(String sender) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        String message = getString(R.string.unblockSenderConfirmation, TextUtils.htmlEncode(sender));
        // The formatted message is parsed as HTML, so the string resource can carry markup around
        // the sender name, which is escaped to show as written.
        builder.setMessage(AndroidExtKt.fromHtml(message)).setPositiveButton(R.string.unblock, (dialogInterface, which) -> onUnblockConfirmed(sender, dialogInterface, which)).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Removes the sender from stored preferences only; the list dialog is not rebuilt here.
     */
    private static void onUnblockConfirmed(String name, DialogInterface dialogInterface, int which) {
        PreferencesHelper.removeBlacklistedSender(PreferencesHelper.getPreferences(StatusSaverApp.getInstance()), name);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The stored set may be null; the array order follows the set's iteration order.
        Set<String> blacklistedSenders = PreferencesHelper.getBlacklistedSenders(PreferencesHelper.getPreferences(this));
        String[] senders = null;
        if (blacklistedSenders != null) {
            senders = blacklistedSenders.toArray(new String[0]);
        }
        // A null or empty list gets a plain message dialog instead of an empty item list.
        if (senders == null || senders.length == 0) {
            return new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.blacklistedSendersTitle).setMessage(R.string.noBlacklistedSenders).setPositiveButton(android.R.string.ok, null).create();
        }
        // senders is reassigned above, so an effectively final copy is needed for the lambda to
        // capture.
        String[] items = senders;
        return new MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.blacklistedSendersTitle).setItems(items, (dialogInterface, which) -> onSenderSelected(this, items, dialogInterface, which)).setPositiveButton(R.string.close, null).create();
    }
}
