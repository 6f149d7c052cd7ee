/*
 * Holds the views of the about dialog, each looked up once by id. Both inflate overloads end in
 * bind, and bind only wraps the constructor. The constructor asks Views.require for each view in
 * turn, so a layout that lacks any of the six ids fails with an exception naming the first missing
 * one, and no partial binding is ever returned.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import com.galnovex.status.saver.R;

/** View binding of res/layout/about_dialog.xml. */
public final class AboutDialogBinding {
    private final View rootView;
    public final TextView versionText;
    public final MaterialButton shareButton;
    public final ImageView noOpView;
    public final MaterialButton rateButton;
    public final MaterialButton storeButton;
    public final MaterialButton emailButton;

    private AboutDialogBinding(View root) {
        rootView = root;
        versionText = Views.require(root, R.id.version_text);
        shareButton = Views.require(root, R.id.share_button);
        noOpView = Views.require(root, R.id.no_op_view);
        rateButton = Views.require(root, R.id.rate_button);
        storeButton = Views.require(root, R.id.store_button);
        emailButton = Views.require(root, R.id.email_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static AboutDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passes parent to the inflater for layout params but adds the root to it only when
     * attachToParent is true, so parent must then be non-null.
     */
    public static AboutDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.about_dialog, parent, attachToParent));
    }

    public static AboutDialogBinding bind(View root) {
        return new AboutDialogBinding(root);
    }
}
