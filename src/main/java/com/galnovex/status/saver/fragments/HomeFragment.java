/*
 * Gives the shared statuses screen a pager adapter built from this fragment and the class name of
 * HomeStatusesFragment.
 */
package com.galnovex.status.saver.fragments;

import com.galnovex.status.saver.fragments.base.AbsStatusesFragment;
import com.galnovex.status.saver.fragments.pager.HomeStatusesFragment;

import adapters.StatusPagerAdapter;

public final class HomeFragment extends AbsStatusesFragment {
    @Override
    protected StatusPagerAdapter createAdapter() {
        return new StatusPagerAdapter(this, HomeStatusesFragment.class.getName());
    }
}
