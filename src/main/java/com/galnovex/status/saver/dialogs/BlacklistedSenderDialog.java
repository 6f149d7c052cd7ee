package com.galnovex.status.saver.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galnovex.status.saver.StatusSaverApp;
import com.galnovex.status.saver.extensions.AndroidExtKt;

import java.util.Set;

import dialogbuilder.AlertDialogBuilder;

import prefs.PreferencesHelper;

import res.StringIds;

/**
 * Lists the blacklisted senders. Tapping one asks for confirmation before it is removed from the
 * app preferences.
 */
public final class BlacklistedSenderDialog extends DialogFragment {
    /**
     * which is the tapped row index. senders is the same array passed to setItems, so the index
     * matches.
     */
    private static void onSenderSelected(BlacklistedSenderDialog blacklistedSenderDialog, String[] senders, DialogInterface dialogInterface, int which) {
        blacklistedSenderDialog.confirmUnblock(senders[which]);
    }

    private void confirmUnblock(String str) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        String string = getString(StringIds.unblockSenderConfirmation, new Object[]{str});
        // The formatted message is parsed as HTML, so the string resource can carry markup around
        // the sender name.
        builder.setMessage(AndroidExtKt.parseHtml(string)).setPositiveButton(StringIds.unblock, (dialogInterface, which) -> onUnblockConfirmed(str, dialogInterface, which)).setNegativeButton(StringIds.cancel, (DialogInterface.OnClickListener) null).show();
    }

    private static void onUnblockConfirmed(String name, DialogInterface dialogInterface, int which) {
        // Goes through the application instance, so the removal does not need this fragment to
        // still be attached.
        PreferencesHelper.removeBlacklistedSender(PreferencesHelper.getAppPrefs(StatusSaverApp.getInstance()), name);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // A null set and an empty set both lead to the message-only dialog below.
        Set<String> blacklistedSenders = PreferencesHelper.getBlacklistedSenders(PreferencesHelper.getPrefs(this));
        String[] senders = null;
        if (blacklistedSenders != null) {
            senders = (String[]) blacklistedSenders.toArray(new String[0]);
        }
        if (senders == null || senders.length == 0) {
            AlertDialog emptyDialog = new AlertDialogBuilder(requireContext()).setTitle(StringIds.blacklistedSendersTitle).setMessage(StringIds.noBlacklistedSenders).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).create();
            return emptyDialog;
        }
        // senders is reassigned above, so the lambda needs this copy to capture.
        String[] items = senders;
        AlertDialog dialog = new AlertDialogBuilder(requireContext()).setTitle(StringIds.blacklistedSendersTitle).setItems(items, (dialogInterface, which) -> onSenderSelected(this, items, dialogInterface, which)).setPositiveButton(StringIds.close, (DialogInterface.OnClickListener) null).create();
        return dialog;
    }
}
