/*
 * Binds the item_storage layout's icon, title, subtitle and radio button. Each inflate ends in
 * bind, whose constructor looks up the four views by id and throws for the first missing one, so a
 * binding always has them all.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.radiobutton.MaterialRadioButton;

import com.galnovex.status.saver.R;

/** View binding of res/layout/item_storage.xml. */
public final class ItemStorageBinding {
    private final View rootView;
    public final ImageView icon;
    public final TextView title;
    public final TextView subtitle;
    public final MaterialRadioButton radio;

    private ItemStorageBinding(View root) {
        rootView = root;
        icon = Views.require(root, R.id.icon);
        title = Views.require(root, R.id.title);
        subtitle = Views.require(root, R.id.subtitle);
        radio = Views.require(root, R.id.radio);
    }

    public View getRoot() {
        return rootView;
    }

    public static ItemStorageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Parent gives the root its layout params; attachToParent true also adds the root to parent
     * and then needs parent non-null.
     */
    public static ItemStorageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.item_storage, parent, attachToParent));
    }

    public static ItemStorageBinding bind(View root) {
        return new ItemStorageBinding(root);
    }
}
