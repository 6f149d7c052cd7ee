/*
 * Exposes the list dialog's empty-text view and recycler view, which are looked up by id when bind
 * builds the binding. The inflate overloads inflate the layout and delegate to bind; a missing
 * view makes construction throw.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnovex.status.saver.R;

/** View binding of res/layout/dialog_list.xml. */
public final class DialogListBinding {
    private final View rootView;
    public final TextView empty;
    public final RecyclerView recyclerView;

    /**
     * Lookups run in field order, so when both views are missing, the exception names empty.
     */
    private DialogListBinding(View root) {
        rootView = root;
        empty = Views.require(root, R.id.empty);
        recyclerView = Views.require(root, R.id.recycler_view);
    }

    public View getRoot() {
        return rootView;
    }

    public static DialogListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.dialog_list, parent, attachToParent));
    }

    public static DialogListBinding bind(View root) {
        return new DialogListBinding(root);
    }
}
