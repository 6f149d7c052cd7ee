/*
 * Launches the main screen under Robolectric and checks its fixed layout: three toolbar actions,
 * the three bottom destinations in order, and the images and videos tabs. With no client
 * installed, it then moves to the videos page, checks its not-installed title and taps that page's
 * button.
 */
package com.galnovex.status.saver

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun mainScreen() {
        TestDevice.setUp()
        val activity = TestDevice.launch().get()

        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        listOf(R.id.menu_refresh, R.id.menu_about, R.id.menu_remove_ads).forEach { assertNotNull(menu.findItem(it)) }
        val navigation = activity.findViewById<NavigationBarView>(R.id.bottom_navigation).menu
        val destinations = (0 until navigation.size()).map { navigation.getItem(it).itemId }
        assertEquals(listOf(R.id.statuses, R.id.saved_statuses, R.id.conversations), destinations)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Tab labels are lowercased before the comparison, so the check holds in whatever case the
        // labels are shown.
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString().lowercase() }
        assertEquals(listOf("images", "videos"), titles)

        // With no client on the device, the videos tab shows the not-installed state; its button closes the app.
        tabs.getTabAt(1)!!.select()
        TestDevice.idle()
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        assertEquals(1, pager.currentItem)
        // ViewPager2 keeps its pages in an inner RecyclerView, which is its child 0. The videos
        // page is therefore that list's view at position 1.
        val page = (pager.getChildAt(0) as RecyclerView).layoutManager!!.findViewByPosition(1)!!
        val title = page.findViewById<TextView>(R.id.title_view)
        assertTrue(title.isShown)
        assertEquals(activity.getString(ResultCode.NotInstalled.titleRes), title.text)
        page.findViewById<View>(R.id.action_button).performClick()
        // A finishing activity is how the test sees that the button closed the app.
        assertTrue(activity.isFinishing)
    }
}
