/*
 * Binds the status options layout: a type label, the share, save and delete buttons, and an image
 * view held as copyAction. Whether the binding comes from inflate or from an existing root, bind's
 * constructor requires all five views by id and throws on the first missing one, so each field is
 * set once a binding exists.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import com.galnovex.status.saver.R;

/** View binding of res/layout/status_options.xml. */
public final class StatusOptionsBinding {
    private final View rootView;
    public final TextView typeLabel;
    public final MaterialButton shareAction;
    public final ImageView copyAction;
    public final MaterialButton saveAction;
    public final MaterialButton deleteAction;

    private StatusOptionsBinding(View root) {
        rootView = root;
        typeLabel = Views.require(root, R.id.type_label);
        shareAction = Views.require(root, R.id.share_action);
        copyAction = Views.require(root, R.id.copy_action);
        saveAction = Views.require(root, R.id.save_action);
        deleteAction = Views.require(root, R.id.delete_action);
    }

    public View getRoot() {
        return rootView;
    }

    public static StatusOptionsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent decides whether the inflated root is added to parent; when it is true, parent
     * must be non-null.
     */
    public static StatusOptionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.status_options, parent, attachToParent));
    }

    public static StatusOptionsBinding bind(View root) {
        return new StatusOptionsBinding(root);
    }
}
