/*
 * Binds the views of fragment_statuses: an app bar, a toolbar, a tab layout and a ViewPager2. The
 * inflate overloads inflate the layout and pass its root to bind, and the private constructor
 * looks each view up by id through Views.require. Every public field is therefore final and filled
 * before the object leaves this class.
 */
package com.galnovex.status.saver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import databinding.Views;

import com.galnovex.status.saver.R;

/** View binding of res/layout/fragment_statuses.xml. */
public final class FragmentStatusesBinding {
    private final View rootView;
    public final AppBarLayout appBar;
    public final MaterialToolbar toolbar;
    public final TabLayout tabLayout;
    public final ViewPager2 viewPager;

    /**
     * The views are looked up in the order they are declared, each by its id in the layout.
     */
    private FragmentStatusesBinding(View root) {
        rootView = root;
        appBar = Views.require(root, R.id.app_bar);
        toolbar = Views.require(root, R.id.toolbar);
        tabLayout = Views.require(root, R.id.tab_layout);
        viewPager = Views.require(root, R.id.view_pager);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching.
     */
    public static FragmentStatusesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentStatusesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.fragment_statuses, parent, attachToParent));
    }

    /**
     * Wraps an already inflated root; its views are looked up the same way as after inflate.
     */
    public static FragmentStatusesBinding bind(View root) {
        return new FragmentStatusesBinding(root);
    }
}
