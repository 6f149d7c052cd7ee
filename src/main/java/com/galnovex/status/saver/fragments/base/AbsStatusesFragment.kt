/*
 * Base for screens that page through status types in a ViewPager2 with a TabLayout, where each
 * page index equals the ordinal of a StatusType entry and the subclass supplies the adapter.
 * onViewCreated builds the pager, tabs, transitions, toolbar and back handling. It also registers
 * a preference listener that onDestroyView unregisters again. Back press is claimed only while a
 * tab other than IMAGE is shown, and then it moves the pager to IMAGE.
 */
package com.galnovex.status.saver.fragments.base

import adapters.StatusPagerAdapter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.doOnPreDraw
import androidx.viewpager2.widget.ViewPager2
import com.galnovex.status.saver.R
import com.galnovex.status.saver.activities.MenuHelper
import com.galnovex.status.saver.databinding.FragmentStatusesBinding
import com.galnovex.status.saver.model.StatusType
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.transition.MaterialFadeThrough
import util.PagerHelper
import utils.PreferencesHelper

abstract class AbsStatusesFragment : BaseFragment(R.layout.fragment_statuses),
    SharedPreferences.OnSharedPreferenceChangeListener {

    private var _binding: FragmentStatusesBinding? = null
    private val binding get() = _binding!!

    private lateinit var tabLayoutMediator: TabLayoutMediator
    private var pagerAdapter: StatusPagerAdapter? = null

    /**
     * Finds the entry whose ordinal equals the current page, so page 0 maps to the first declared
     * entry; first throws if the page index has no matching entry.
     */
    protected val currentStatusType: StatusType
        get() = StatusType.entries.first { it.ordinal == binding.viewPager.currentItem }

    val viewPager: ViewPager2
        get() = binding.viewPager

    /**
     * Starts disabled; the page change listener enables it whenever the current type is not IMAGE.
     */
    private val backPressCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            selectStatusType(StatusType.IMAGE)
        }
    }

    /**
     * Only a visible page that is an AbsPagerFragment is scrolled to the top; other pages are left
     * as they are.
     */
    open fun refreshCurrentPagerFragment() {
        val currentFragment = PagerHelper.findFragment(binding.viewPager, childFragmentManager)
        if (currentFragment is AbsPagerFragment) {
            currentFragment.scrollToTop()
        }
    }

    protected fun selectStatusType(statusType: StatusType) {
        viewPager.currentItem = statusType.ordinal
    }

    protected abstract fun createAdapter(): StatusPagerAdapter

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Without an adapter the tab receives a null title.
        tab.setText(pagerAdapter?.getTabTitle(position))
    }

    override fun onDestroyView() {
        // Unregistered first so no preference change reaches this fragment while its view is torn
        // down.
        PreferencesHelper.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroyView()
        tabLayoutMediator.detach()
        _binding = null
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "default_client" -> _binding?.toolbar?.menu?.let {
                MenuHelper.setupMenu(it, requireActivity())
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentStatusesBinding.bind(view)
        binding.appBar.setStatusBarForeground(MaterialShapeDrawable.createWithElevationOverlay(requireContext()))
        PagerHelper.addPageChangeListener(binding.viewPager, viewLifecycleOwner) {
            backPressCallback.isEnabled = currentStatusType != StatusType.IMAGE
        }
        pagerAdapter = createAdapter()
        binding.viewPager.adapter = pagerAdapter
        // Keeps every page alive off screen: with three pages the limit is two.
        binding.viewPager.offscreenPageLimit = pagerAdapter!!.itemCount - 1
        // The adapter is set before attach because TabLayoutMediator needs it to build the tabs.
        tabLayoutMediator = TabLayoutMediator(binding.tabLayout, binding.viewPager, ::configureTab)
        tabLayoutMediator.attach()
        postponeEnterTransition()
        view.doOnPreDraw { startPostponedEnterTransition() }
        enterTransition = MaterialFadeThrough().addTarget(view)
        reenterTransition = MaterialFadeThrough().addTarget(view)
        requireStatusesActivity().setSupportActionBar(binding.toolbar)
        // Bound to the view lifecycle, so the callback is removed when the view is destroyed.
        requireStatusesActivity().onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, backPressCallback)
        PreferencesHelper.getPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }
}
