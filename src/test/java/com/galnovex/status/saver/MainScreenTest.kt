package com.galnovex.status.saver

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galnovex.status.saver.activities.StatusesActivity
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @After fun tearDown() = stopKoin()

    @Test fun mainScreenShowsMenuNavigationTabsAndNotInstalledState() {
        TestDevice.setUp()
        val activity = Robolectric.buildActivity(StatusesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        listOf(R.id.menu_refresh, R.id.menu_about, R.id.menu_remove_ads).forEach { assertNotNull(toolbar.menu.findItem(it)) }
        val navigation = activity.findViewById<NavigationBarView>(R.id.bottom_navigation)
        assertEquals(listOf(R.id.statuses, R.id.saved_statuses, R.id.conversations),
            (0 until navigation.menu.size()).map { navigation.menu.getItem(it).itemId })
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Images", "Videos"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString().replaceFirstChar(Char::uppercase) })

        val page = (activity.findViewById<ViewPager2>(R.id.view_pager).getChildAt(0) as RecyclerView).getChildAt(0)
        val title = page.findViewById<TextView>(R.id.title_view)
        assertTrue(title.isShown)
        assertEquals(activity.getString(com.galnovex.status.saver.model.StatusQueryResult.ResultCode.NotInstalled.titleRes), title.text)
    }
}
