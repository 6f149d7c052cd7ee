/*
 * Holds the toolbar, terms text and settings button of the message view terms layout. inflate
 * builds the view tree and hands its root to bind. The constructor requires each view by id, so a
 * missing one raises an exception naming its resource instead of leaving a null field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import com.galnovex.status.saver.R;

/** View binding of res/layout/fragment_message_view_terms.xml. */
public final class MessageViewTermsBinding {
    private final View rootView;
    public final MaterialToolbar toolbar;
    public final TextView termsText;
    public final MaterialButton settingsButton;

    private MessageViewTermsBinding(View root) {
        rootView = root;
        toolbar = Views.require(root, R.id.toolbar);
        termsText = Views.require(root, R.id.terms_text);
        settingsButton = Views.require(root, R.id.settings_button);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Inflated without a parent, the root stays detached until the caller adds it.
     */
    public static MessageViewTermsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MessageViewTermsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.fragment_message_view_terms, parent, attachToParent));
    }

    public static MessageViewTermsBinding bind(View root) {
        return new MessageViewTermsBinding(root);
    }
}
