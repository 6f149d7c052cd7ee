/*
 * Gives the shared statuses screen a pager adapter built from this fragment and the class name of
 * SavedStatusesFragment.
 */
package com.galnovex.status.saver.fragments;

import com.galnovex.status.saver.fragments.base.AbsStatusesFragment;
import com.galnovex.status.saver.fragments.pager.SavedStatusesFragment;

import adapters.StatusPagerAdapter;

public final class SavedFragment extends AbsStatusesFragment {
    @Override
    protected StatusPagerAdapter createAdapter() {
        return new StatusPagerAdapter(this, SavedStatusesFragment.class.getName());
    }
}
