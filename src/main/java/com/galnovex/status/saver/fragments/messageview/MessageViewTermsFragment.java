/*
 * Shows the numbered terms for the message view feature and a button that sends the user to the
 * system notification listener settings for MessageCatcherService. On creation it sets horizontal
 * shared-axis transitions, then on view creation installs its toolbar as the action bar, fills the
 * terms text and wires the button. Its menu is cleared so no inherited items appear.
 */
package com.galnovex.status.saver.fragments.messageview;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import com.galnovex.status.saver.R;
import com.galnovex.status.saver.extensions.AndroidExtKt;
import com.galnovex.status.saver.extensions.FragmentExtKt;
import com.galnovex.status.saver.fragments.base.BaseFragment;
import com.galnovex.status.saver.service.MessageCatcherService;
import com.google.android.material.transition.MaterialSharedAxis;

import databinding.MessageViewTermsBinding;

public final class MessageViewTermsFragment extends BaseFragment {
    // Opens the notification listener settings, then leaves this screen.
    private static void onSettingsClicked(MessageViewTermsFragment messageViewTermsFragment, View view) {
        // From API 30 the detail screen can open directly on this app's listener via its flattened
        // component name; older versions get the general listener settings list.
        if (AndroidExtKt.isAtLeastApi30()) {
            ComponentName componentName = new ComponentName(messageViewTermsFragment.requireContext(), MessageCatcherService.class);
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, componentName.flattenToString());
            FragmentExtKt.startActivitySafe(messageViewTermsFragment, intent, null);
        } else {
            AndroidExtKt.startActionForPackage(messageViewTermsFragment.requireContext(), Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, null);
        }
        // Navigating up right after starting settings means that returning to the app skips this
        // terms screen.
        NavHostFragment.findNavController(messageViewTermsFragment).navigateUp();
    }

    public MessageViewTermsFragment() {
        super(R.layout.fragment_message_view_terms);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateMenu(menu, menuInflater);
        menu.clear();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Forward on enter and backward on return, so the screen slides in and out along the X
        // axis.
        setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
        setReturnTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        MessageViewTermsBinding binding = MessageViewTermsBinding.bind(view);
        requireStatusesActivity().setSupportActionBar(binding.toolbar);
        binding.termsText.setText(buildTermsText());
        binding.settingsButton.setOnClickListener(clickedView -> onSettingsClicked(this, clickedView));
    }

    // Numbers each term and separates them with blank lines.
    private CharSequence buildTermsText() {
        // Each term is prefixed with its 1-based number and all but the last are followed by two
        // HTML breaks. For example, ["A", "B"] becomes "1: A<br/><br/>2: B", and an empty array
        // gives empty text.
        String[] stringArray = getResources().getStringArray(R.array.messageViewTerms);
        StringBuilder sb = new StringBuilder();
        int length = stringArray.length;
        int index = 0;
        while (index < length) {
            String str = stringArray[index];
            int number = index + 1;
            sb.append(number + ": ");
            sb.append(str);
            if (index < stringArray.length - 1) {
                sb.append("<br/><br/>");
            }
            // number is already index + 1, so this advances the loop.
            index = number;
        }
        return AndroidExtKt.fromHtml(sb.toString());
    }
}
