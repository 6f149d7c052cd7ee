/*
 * Wraps the country list dialog layout and exposes its list view. Inflating goes through
 * Views.inflate and then bind, which finds the list by id and throws when the layout lacks it, so
 * countryList is never null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galnovex.status.saver.R;

/** View binding of res/layout/dialog_country_list.xml. */
public final class DialogCountryListBinding {
    private final View rootView;
    public final RecyclerView countryList;

    /**
     * The root is kept as given and returned unchanged by getRoot.
     */
    private DialogCountryListBinding(View root) {
        rootView = root;
        countryList = Views.require(root, R.id.country_list);
    }

    public View getRoot() {
        return rootView;
    }

    public static DialogCountryListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogCountryListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.dialog_country_list, parent, attachToParent));
    }

    public static DialogCountryListBinding bind(View root) {
        return new DialogCountryListBinding(root);
    }
}
