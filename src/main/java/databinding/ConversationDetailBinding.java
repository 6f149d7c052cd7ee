/*
 * Gives typed access to the toolbar and message list of the conversation detail layout. inflate
 * turns the layout into views and hands the root to bind, whose constructor looks up both views by
 * id and throws if either is absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import com.galnovex.status.saver.R;

/** View binding of res/layout/fragment_conversation_detail.xml. */
public final class ConversationDetailBinding {
    private final View rootView;
    public final MaterialToolbar toolbar;
    public final RecyclerView messageList;

    private ConversationDetailBinding(View root) {
        rootView = root;
        toolbar = Views.require(root, R.id.toolbar);
        messageList = Views.require(root, R.id.message_list);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root is inflated standalone and is not attached anywhere.
     */
    public static ConversationDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ConversationDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.fragment_conversation_detail, parent, attachToParent));
    }

    public static ConversationDetailBinding bind(View root) {
        return new ConversationDetailBinding(root);
    }
}
