/*
 * Common fragment base that registers itself as a menu provider for its view lifecycle and offers
 * empty menu callbacks for subclasses to override.
 */
package com.galnovex.status.saver.fragments.base

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.galnovex.status.saver.activities.StatusesActivity
import util.EventBus

abstract class BaseFragment(@LayoutRes layoutRes: Int = 0) : Fragment(layoutRes), MenuProvider {

    val eventBus = EventBus

    /**
     * Throws if the host is missing or is not a StatusesActivity.
     */
    protected fun requireStatusesActivity(): StatusesActivity {
        return activity as StatusesActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Menu callbacks run only while the view is at least STARTED and stop when the view is
        // destroyed.
        requireActivity().addMenuProvider(this, viewLifecycleOwner, Lifecycle.State.STARTED)
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Returning false leaves the item to other handlers.
        return false
    }

}
