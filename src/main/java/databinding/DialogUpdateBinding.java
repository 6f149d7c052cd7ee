/*
 * Holds the views of the update dialog: two text views and the yes and no buttons. inflate
 * produces the views, and bind wires them by id through Views.require, so every field is set once
 * a binding exists, and a missing id fails at bind time.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import com.galnovex.status.saver.R;

/** View binding of res/layout/dialog_update.xml. */
public final class DialogUpdateBinding {
    private final View rootView;
    public final TextView currentVersion;
    public final TextView versionInfo;
    public final MaterialButton btnYes;
    public final MaterialButton btnNo;

    private DialogUpdateBinding(View root) {
        rootView = root;
        currentVersion = Views.require(root, R.id.current_version);
        versionInfo = Views.require(root, R.id.version_info);
        btnYes = Views.require(root, R.id.btn_yes);
        btnNo = Views.require(root, R.id.btn_no);
    }

    public View getRoot() {
        return rootView;
    }

    public static DialogUpdateBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates against parent without attaching and adds the root afterwards only when asked.
     */
    public static DialogUpdateBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.dialog_update, parent, attachToParent));
    }

    public static DialogUpdateBinding bind(View root) {
        return new DialogUpdateBinding(root);
    }
}
