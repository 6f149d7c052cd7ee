/*
 * Gives typed fields for the message screen's toolbar, phone input and its layout, message input
 * and send button. Callers either inflate the layout or pass an existing root to bind. Either way,
 * the constructor finds each of the five views by id and throws on the first one the layout lacks,
 * so no binding holds a null field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.galnovex.status.saver.R;

/** View binding of res/layout/fragment_message.xml. */
public final class FragmentMessageBinding {
    private final View rootView;
    public final MaterialToolbar toolbar;
    public final TextInputLayout phoneLayout;
    public final TextInputEditText phoneInput;
    public final TextInputEditText messageInput;
    public final MaterialButton sendButton;

    private FragmentMessageBinding(View root) {
        rootView = root;
        toolbar = Views.require(root, R.id.toolbar);
        phoneLayout = Views.require(root, R.id.phone_layout);
        phoneInput = Views.require(root, R.id.phone_input);
        messageInput = Views.require(root, R.id.message_input);
        sendButton = Views.require(root, R.id.send_button);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so the root is inflated detached, and its own layout_ attributes get no
     * parent to apply to.
     */
    public static FragmentMessageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.fragment_message, parent, attachToParent));
    }

    public static FragmentMessageBinding bind(View root) {
        return new FragmentMessageBinding(root);
    }
}
