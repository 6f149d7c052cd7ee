/*
 * Binds the onboarding screen's views: a floating action button, back and copy-path buttons, the
 * clients list and its container, and three text views. inflate inflates the layout and passes the
 * root to bind. The constructor then requires each of the eight views by id in declaration order
 * and throws at the first missing one, so a binding exists only when the layout has them all.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import com.galnovex.status.saver.R;

/** View binding of res/layout/fragment_onboard.xml. */
public final class FragmentOnboardBinding {
    private final View rootView;
    public final ExtendedFloatingActionButton fab;
    public final MaterialButton backButton;
    public final MaterialButton copyPathButton;
    public final RecyclerView clientsList;
    public final LinearLayout clientsContainer;
    public final TextView permissionWarning;
    public final TextView footer;
    public final TextView grantHint;

    private FragmentOnboardBinding(View root) {
        rootView = root;
        fab = Views.require(root, R.id.fab);
        backButton = Views.require(root, R.id.back_button);
        copyPathButton = Views.require(root, R.id.copy_path_button);
        clientsList = Views.require(root, R.id.clients_list);
        clientsContainer = Views.require(root, R.id.clients_container);
        permissionWarning = Views.require(root, R.id.permission_warning);
        footer = Views.require(root, R.id.footer);
        grantHint = Views.require(root, R.id.grant_hint);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentOnboardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, the root is added to parent after inflation, so parent must be
     * non-null; otherwise parent only supplies layout params.
     */
    public static FragmentOnboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.fragment_onboard, parent, attachToParent));
    }

    public static FragmentOnboardBinding bind(View root) {
        return new FragmentOnboardBinding(root);
    }
}
