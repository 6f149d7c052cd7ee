package util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2

object PagerHelper {

    /**
     * The page fragment FragmentStateAdapter added for the current item (tagged "f" + item id).
     */
    fun findFragment(viewPager: ViewPager2, fragmentManager: FragmentManager): Fragment? {
        val adapter = viewPager.adapter ?: return null
        return fragmentManager.findFragmentByTag("f" + adapter.getItemId(viewPager.currentItem))
    }

    /**
     * Calls block with each newly selected position until owner is destroyed.
     */
    fun addPageChangeListener(viewPager: ViewPager2, owner: LifecycleOwner, block: (Int) -> Unit) {
        val callback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = block(position)
        }
        viewPager.registerOnPageChangeCallback(callback)
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = viewPager.unregisterOnPageChangeCallback(callback)
        })
    }
}
