/*
 * Binds the views of fragment_conversation_list: a toolbar, a switch, the recycler list, an
 * empty-state layout and two buttons. Each inflate overload inflates the layout and passes the
 * root to bind. The private constructor looks each view up by id once through Views.require, so
 * all six fields are final and set together.
 */
package com.galnovex.status.saver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import databinding.Views;

import com.galnovex.status.saver.R;

/** View binding of res/layout/fragment_conversation_list.xml. */
public final class FragmentConversationListBinding {
    private final View rootView;
    public final MaterialToolbar toolbar;
    public final SwitchMaterial switchView;
    public final RecyclerView recyclerView;
    public final LinearLayout emptyView;
    public final MaterialButton primaryButton;
    public final MaterialButton secondaryButton;

    /**
     * The root is kept so that getRoot can hand back the exact view these fields were found in.
     */
    private FragmentConversationListBinding(View root) {
        rootView = root;
        toolbar = Views.require(root, R.id.toolbar);
        switchView = Views.require(root, R.id.switch_view);
        recyclerView = Views.require(root, R.id.recycler_view);
        emptyView = Views.require(root, R.id.empty_view);
        primaryButton = Views.require(root, R.id.primary_button);
        secondaryButton = Views.require(root, R.id.secondary_button);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and does not attach, the same as calling the three-argument form
     * with null and false.
     */
    public static FragmentConversationListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, the layout is added to the parent as it is inflated. Either
     * way, bind receives the layout's root view.
     */
    public static FragmentConversationListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.fragment_conversation_list, parent, attachToParent));
    }

    /**
     * Lets a caller wrap a view it already inflated, without inflating again.
     */
    public static FragmentConversationListBinding bind(View root) {
        return new FragmentConversationListBinding(root);
    }
}
