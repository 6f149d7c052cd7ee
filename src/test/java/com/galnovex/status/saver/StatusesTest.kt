package com.galnovex.status.saver

import android.app.Dialog
import android.content.*
import android.content.Intent.*
import android.content.pm.*
import android.net.Uri
import android.os.*
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.recyclerview.widget.*
import androidx.viewpager2.widget.ViewPager2
import com.galnovex.status.saver.TestDevice as D
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.database.StatusDatabase
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode.*
import com.galnovex.status.saver.model.StatusType
import com.galnovex.status.saver.model.StatusType.*
import com.galnovex.status.saver.model.WaClient
import com.google.android.material.R as M
import com.google.android.material.navigation.NavigationBarView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

/** Issue 3, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class StatusesTest {
    @After fun tearDown() = stopKoin()
    val wa = WaClient.WHATSAPP
    val app get() = D.app
    val ms = D.setUp()
    lateinit var a: StatusesActivity
    val vm get() = a.getViewModel<WhatSaveViewModel>()

    fun idle(t: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t))
    fun until(c: () -> Boolean) { repeat(250) { if (c()) return; idle(); Thread.sleep(20) }; fail() }
    fun file(n: String, b: String = n, t: Long = 1000) = File(D.statusFolder(wa), n).apply { writeText(b); setLastModified(t) }
    fun start(ready: Boolean = true) {
        if (ready) { D.install(wa); D.grantStorage(); D.grantTree(wa)
            file("a.jpg", "img-a", 1_000_000); file("b.jpg", "img-bb", 3_000_000); file("v.mp4", "vid", 2_000_000); file(".h.jpg", "x", 4_000_000) }
        a = Robolectric.buildActivity(StatusesActivity::class.java).setup().get(); idle()
    }
    fun page() = a.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.findFragmentByTag("f0")!!.requireView()
    fun res(t: StatusType = IMAGE) = vm.getStatuses(t).value
    fun saved(t: StatusType = IMAGE) = vm.getSavedStatuses(t).value
    fun names(t: StatusType = IMAGE) = res(t)?.statuses?.map { it.name }
    fun grid() = page().findViewById<RecyclerView>(R.id.recycler_view)
    fun item(i: Int) = grid().getChildAt(i)
    fun count() = grid().adapter!!.itemCount
    fun loaded() = until { res()?.isLoading == false }
    fun snack(s: String) = until { a.window.decorView.findViewById<TextView>(M.id.snackbar_text)?.text?.toString() == s }
    fun nav(id: Int) { a.findViewById<NavigationBarView>(R.id.bottom_navigation).selectedItemId = id; idle() }
    fun click(v: View?) { v!!.performClick(); idle() }
    fun click(id: Int) = click(a.findViewById(id))
    fun select(vararg i: Int) { item(i[0]).performLongClick(); i.drop(1).forEach { click(item(it)) } }
    fun sheet(i: Int): Dialog { tap(i, R.id.options_button); return ShadowDialog.getLatestDialog() }
    fun tap(i: Int, id: Int) = click(item(i).findViewById(id))
    fun act(i: Int, id: Int) = click(sheet(i).findViewById(id))
    fun shown(d: Dialog, id: Int) = d.findViewById<View>(id).isShown
    fun files() = File(Environment.getExternalStorageDirectory(), "Download/Status Saver").listFiles().orEmpty()
    fun records() = GlobalContext.get().get<StatusDatabase>().openHelper.readableDatabase
        .query("SELECT name, fileName FROM saved_statuses").use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) to c.getString(1) } }
    fun read(u: Uri) = app.contentResolver.openInputStream(u)!!.use { it.readBytes().decodeToString() }
    fun started(): Intent { var i: Intent? = null; until { shadowOf(app).nextStartedActivity?.also { i = it } != null }; return i!! }
    fun shared() = started().getParcelableExtra<Intent>(EXTRA_INTENT)!!
    fun Intent.uris() = clipData!!.run { List(itemCount) { getItemAt(it).uri } }
    fun answer(ok: Boolean = true): List<Uri> { var r: ShadowActivity.IntentForResult? = null
        until { shadowOf(a).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.also { r = it } != null }
        val asked = ms.pendingDeletes; if (ok) ms.confirmDeleteRequest()
        shadowOf(a).receiveResult(r!!.intent, if (ok) -1 else 0, null); idle(); return asked }
    fun button() = click(page().findViewById(R.id.action_button))
    fun refresh() { a.onOptionsItemSelected(RoboMenuItem(R.id.menu_refresh)); idle() }

    @Test fun browseAndRefresh() {
        start(); until { res()?.code == Success && res(VIDEO)?.code == Success }
        assertEquals(listOf("b.jpg", "a.jpg"), names()); assertEquals(listOf("v.mp4"), names(VIDEO)); assertEquals(2, count())
        file("c.jpg", t = 5_000_000); refresh()
        until { names() == listOf("c.jpg", "b.jpg", "a.jpg") && count() == 3 }
    }

    @Test fun saveThenDeleteOnSavedTab() {
        start(); loaded()
        select(0, 1); click(R.id.action_save); snack("All statuses saved")
        until { res()!!.statuses.all { it.isSaved } }
        assertEquals(records().toSet(), files().map { mapOf("img-a" to "a.jpg", "img-bb" to "b.jpg")[it.readText()] to it.name }.toSet())
        assertTrue(item(0).findViewById<View>(R.id.saved_badge).isShown)
        Thread.sleep(1000) // saves are named by the second
        tap(0, R.id.save_button)
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)); snack("Status saved")
        assertEquals(3, files().size)
        nav(R.id.saved_statuses); until { saved()?.code == Success && count() == 3 }
        assertEquals(files().map { it.name }.toSet(), saved()!!.statuses.map { it.name }.toSet())
        select(0, 1, 2); click(R.id.action_delete); answer(false)
        assertEquals(3 to 3, records().size to files().size)
        click(R.id.action_delete)
        assertEquals(saved()!!.statuses.map { it.fileUri }.toSet(), answer().toSet())
        until { saved()?.code == NoSavedStatuses && res()!!.statuses.none { it.isSaved } }
        assertEquals(0 to 0, records().size to files().size)
        assertEquals(app.getString(R.string.status_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test fun optionsAndShare() {
        start(); loaded()
        var s = sheet(1)
        assertTrue(shown(s, R.id.save_action)); assertFalse(shown(s, R.id.delete_action))
        click(s.findViewById(R.id.copy_action))
        assertEquals(res()!!.statuses[1].fileUri.toString(), app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        act(1, R.id.share_action)
        val one = shared().run { assertEquals("image/jpeg", type); uris().single() }
        assertEquals(utils.UriUtils.AUTHORITY, one.authority); assertEquals("img-a", read(one))
        select(0, 1); click(R.id.action_share)
        assertEquals(listOf("img-a", "img-bb"), shared().uris().map { read(it) }.sorted())
        act(0, R.id.save_action); until { records().size == 1 }
        nav(R.id.saved_statuses); until { saved()?.code == Success && count() == 1 }
        val uri = saved()!!.statuses[0].fileUri
        s = sheet(0)
        assertFalse(shown(s, R.id.save_action)); assertTrue(shown(s, R.id.delete_action))
        click(s.findViewById(R.id.share_action)); assertEquals(listOf(uri), shared().uris())
        act(0, R.id.delete_action); assertEquals(listOf(uri), answer())
        until { saved()?.code == NoSavedStatuses }
    }

    @Test fun previewAndFailures() {
        start(); loaded()
        click(item(0))
        started().run { assertEquals(ACTION_VIEW, action); assertEquals(res()!!.statuses[0].fileUri, data) }
        shadowOf(app).checkActivities(true)
        click(item(0)); snack("Could not open the image")
        File(D.statusFolder(wa), "b.jpg").delete()
        tap(0, R.id.save_button); snack(app.getString(R.string.save_failed))
        assertEquals(0 to 0, records().size to files().size)
    }

    @Test fun selectionMode() {
        repeat(20) { file("x$it.jpg") }
        start(); loaded()
        val pager = a.findViewById<ViewPager2>(R.id.view_pager)
        select(0); assertNotNull(a.findViewById(R.id.action_share))
        pager.currentItem = 1; idle(); assertNull(a.findViewById(R.id.action_share))
        pager.currentItem = 0; grid().scrollToPosition(21); idle()
        val lm = grid().layoutManager as GridLayoutManager
        assertTrue(lm.findFirstVisibleItemPosition() > 0)
        nav(R.id.statuses); idle(3000)
        assertEquals(0, lm.findFirstCompletelyVisibleItemPosition())
    }

    @Test fun emptyStates() {
        start(false); until { res()?.code == NotInstalled }
        D.install(wa); refresh(); until { res()?.code == PermissionError }
        D.grantTree(wa)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(ACTION_MAIN).addCategory(CATEGORY_LAUNCHER).setPackage(wa.packageName),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = wa.packageName; name = "M" } })
        refresh(); until { res()?.code == NoStatuses }
        button(); assertEquals(wa.packageName, started().component!!.packageName)
        // No storage permission: the saved tab's button opens the onboarding.
        nav(R.id.saved_statuses); until { saved()?.code == PermissionError }
        button()
        assertEquals(R.id.onboard, a.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
    }
}
