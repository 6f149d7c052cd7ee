/*
 * Binds the views of fragment_tool: a toolbar and three buttons. The inflate overloads inflate the
 * layout and hand its root to bind, and the private constructor resolves each view by id through
 * Views.require. All fields are therefore final and filled before a caller can read them.
 */
package com.galnovex.status.saver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import databinding.Views;

import com.galnovex.status.saver.R;

/** View binding of res/layout/fragment_tool.xml. */
public final class FragmentToolBinding {
    private final View rootView;
    public final MaterialToolbar toolbar;
    public final MaterialButton messageButton;
    public final MaterialButton messageViewButton;
    public final MaterialButton newsAppButton;

    /**
     * Each button field matches one id in the layout, so renaming an id means changing its lookup
     * here.
     */
    private FragmentToolBinding(View root) {
        rootView = root;
        toolbar = Views.require(root, R.id.toolbar);
        messageButton = Views.require(root, R.id.message_button);
        messageViewButton = Views.require(root, R.id.message_view_button);
        newsAppButton = Views.require(root, R.id.news_app_button);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching to one.
     */
    public static FragmentToolBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentToolBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.fragment_tool, parent, attachToParent));
    }

    /**
     * Wraps a root inflated elsewhere.
     */
    public static FragmentToolBinding bind(View root) {
        return new FragmentToolBinding(root);
    }
}
