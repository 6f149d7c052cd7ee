/*
 * Shows the statuses found for one status type. Loading starts in onCreate, which runs once per
 * fragment instance and not each time the view is recreated. onViewCreated observes the view
 * model's list for that type and hands each result to showResult. Each pause calls
 * UriUtils.markViewed.
 */
package com.galnovex.status.saver.fragments.pager

import adapters.StatusAdapter
import android.os.Bundle
import android.view.View
import com.galnovex.status.saver.fragments.base.AbsPagerFragment
import com.galnovex.status.saver.model.StatusType
import utils.UriUtils

/**
 * A page of the statuses found in the clients' status folders.
 */
class HomeStatusesFragment : AbsPagerFragment() {

    override fun loadStatuses(type: StatusType) = viewModel.loadStatuses(type)

    override fun createAdapter() = StatusAdapter(requireStatusesActivity(), this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadStatuses(statusType)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Because the observer is tied to viewLifecycleOwner, results stop arriving once the view
        // is destroyed.
        viewModel.getStatuses(statusType).observe(viewLifecycleOwner) { showResult(it) }
    }

    override fun onPause() {
        super.onPause()
        UriUtils.markViewed(requireContext())
    }
}
