/*
 * Binds the pager page layout: a swipe refresh wrapper, a recycler view, an empty-state container,
 * title and description text views, and an action button. The views come either from inflating the
 * layout or from an existing root given to bind. The constructor requires all six by id, so a
 * layout that lacks any of them fails when bound rather than when the field is later used.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import com.galnovex.status.saver.R;

/** View binding of res/layout/fragment_pager.xml. */
public final class FragmentPagerBinding {
    private final View rootView;
    public final SwipeRefreshLayout swipeRefresh;
    public final RecyclerView recyclerView;
    public final LinearLayout emptyStateView;
    public final TextView titleView;
    public final TextView descriptionView;
    public final MaterialButton actionButton;

    private FragmentPagerBinding(View root) {
        rootView = root;
        swipeRefresh = Views.require(root, R.id.swipe_refresh);
        recyclerView = Views.require(root, R.id.recycler_view);
        emptyStateView = Views.require(root, R.id.empty_state_view);
        titleView = Views.require(root, R.id.title_view);
        descriptionView = Views.require(root, R.id.description_view);
        actionButton = Views.require(root, R.id.action_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentPagerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The root is inflated without attaching and is then added to parent only when attachToParent
     * is set.
     */
    public static FragmentPagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.fragment_pager, parent, attachToParent));
    }

    public static FragmentPagerBinding bind(View root) {
        return new FragmentPagerBinding(root);
    }
}
