package com.galnovex.status.saver

import android.app.Dialog
import android.content.*
import android.content.pm.*
import android.net.Uri
import android.os.*
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.*
import androidx.viewpager2.widget.ViewPager2
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.database.StatusDatabase
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode.*
import com.galnovex.status.saver.model.StatusType.*
import com.galnovex.status.saver.model.WaClient
import com.google.android.material.navigation.NavigationBarView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

/** Issue 3: the statuses jobs from the app's start, over a status folder of two images, a video and a hidden file. */
@RunWith(RobolectricTestRunner::class)
class StatusesTest {
    @After fun tearDown() = stopKoin()
    private val wa = WaClient.WHATSAPP
    private val app get() = TestDevice.app
    private val ms = TestDevice.setUp()
    private lateinit var a: StatusesActivity
    private val vm get() = a.getViewModel<WhatSaveViewModel>()

    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun until(c: () -> Boolean) { val end = System.currentTimeMillis() + 5000
        while (!c()) { check(System.currentTimeMillis() < end) { "timed out" }; idle(); Thread.sleep(20) } }
    private fun file(n: String, b: String = n, t: Long = 1000) = File(TestDevice.statusFolder(wa), n).apply { writeText(b); setLastModified(t) }
    private fun start(install: Boolean = true, grant: Boolean = true, files: Boolean = true) {
        if (install) TestDevice.install(wa)
        if (grant) { TestDevice.grantStorage(); TestDevice.grantTree(wa) }
        if (files) { file("a.jpg", "img-a", 1_000_000); file("b.jpg", "img-bb", 3_000_000); file("v.mp4", "vid", 2_000_000); file(".h.jpg", "x", 4_000_000) }
        a = Robolectric.buildActivity(StatusesActivity::class.java).setup().get(); idle()
    }
    private fun page() = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        .primaryNavigationFragment!!.childFragmentManager.findFragmentByTag("f0")!!.requireView()
    private fun res() = vm.getStatuses(IMAGE).value
    private fun saved() = vm.getSavedStatuses(IMAGE).value
    private fun names() = res()?.statuses?.map { it.name }
    private fun grid() = page().findViewById<RecyclerView>(R.id.recycler_view)
    private fun item(i: Int) = grid().findViewHolderForAdapterPosition(i)!!.itemView
    private fun count() = grid().adapter!!.itemCount
    private fun loaded() = until { res()?.isLoading == false }
    private fun snack() = a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    private fun nav(id: Int) { a.findViewById<NavigationBarView>(R.id.bottom_navigation).selectedItemId = id; idle() }
    private fun dest() = a.findNavController(R.id.nav_host_fragment).currentDestination!!.id
    private fun click(v: View?) { v!!.performClick(); idle() }
    private fun click(id: Int) = click(a.findViewById(id))
    private fun select(vararg i: Int) { item(i[0]).performLongClick(); i.drop(1).forEach { click(item(it)) } }
    private fun sheet(i: Int): Dialog { click(item(i).findViewById(R.id.options_button)); return ShadowDialog.getLatestDialog() }
    private fun shown(d: Dialog, id: Int) = d.findViewById<View>(id).visibility == View.VISIBLE
    private fun files() = File(Environment.getExternalStorageDirectory(), "Download/Status Saver").listFiles().orEmpty().toList()
    private fun records() = GlobalContext.get().get<StatusDatabase>().openHelper.readableDatabase
        .query("SELECT name, fileName FROM saved_statuses").use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) to c.getString(1) } }
    private fun read(u: Uri) = app.contentResolver.openInputStream(u)!!.use { it.readBytes().decodeToString() }
    private fun started(): Intent { var i: Intent? = null; until { shadowOf(app).nextStartedActivity?.also { i = it } != null }; return i!! }
    private fun shared(): List<Uri> = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.run {
        if (action == Intent.ACTION_SEND) listOf(getParcelableExtra(Intent.EXTRA_STREAM)!!) else getParcelableArrayListExtra(Intent.EXTRA_STREAM)!! }
    /** Answers the delete request the page launched; returns the Uris it asked for. */
    private fun answerDelete(ok: Boolean = true): List<Uri> { var r: ShadowActivity.IntentForResult? = null
        until { shadowOf(a).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.also { r = it } != null }
        val asked = ms.pendingDeletes; if (ok) ms.confirmDeleteRequest()
        shadowOf(a).receiveResult(r!!.intent, if (ok) -1 else 0, null); idle(); return asked }
    private fun refresh() { a.onOptionsItemSelected(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_refresh)); idle() }

    @Test fun listsFolderNewestFirstWithoutHiddenAndRefreshReloads() {
        start(); until { res()?.code == Success && vm.getStatuses(VIDEO).value?.code == Success }
        assertEquals(listOf("b.jpg", "a.jpg"), names())
        assertEquals(listOf("v.mp4"), vm.getStatuses(VIDEO).value!!.statuses.map { it.name })
        assertEquals(2, count())
        file("c.jpg", t = 5_000_000); refresh()
        until { names() == listOf("c.jpg", "b.jpg", "a.jpg") && count() == 3 }
    }

    @Test fun saveSelectionThenOneAgainWritesBytesAndRecords() {
        start(); loaded()
        select(0, 1); click(R.id.action_save)
        until { snack() == "All statuses saved" && res()!!.statuses.all { it.isSaved } }
        assertEquals(setOf("img-bb", "img-a"), files().map { it.readText() }.toSet())
        assertEquals(setOf("b.jpg", "a.jpg"), records().map { it.first }.toSet())
        assertEquals(files().map { it.name }.toSet(), records().map { it.second }.toSet())
        assertTrue(item(0).findViewById<View>(R.id.saved_badge).isShown)
        Thread.sleep(1000) // saves are named by the second
        click(item(0).findViewById(R.id.save_button))
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        until { snack() == "Status saved" }
        assertEquals(3, files().size); assertEquals(2, records().count { it.first == "b.jpg" })
    }

    @Test fun shareOneByCacheCopyAndSelectionByBoth() {
        start(); loaded()
        click(sheet(1).findViewById(R.id.share_action))
        val one = shared().single()
        assertEquals("com.galnovex.status.saver.provider", one.authority); assertEquals("img-a", read(one))
        select(0, 1); click(R.id.action_share)
        assertEquals(listOf("img-a", "img-bb"), shared().map { read(it) }.sorted())
    }

    @Test fun tapPreviewsAndReportsWhenNothingOpensIt() {
        start(); loaded()
        click(item(0))
        started().run { assertEquals(Intent.ACTION_VIEW, action); assertEquals(res()!!.statuses[0].fileUri, data) }
        shadowOf(app).checkActivities(true)
        click(item(0)); until { snack() == "Could not open the image" }
    }

    @Test fun savedTabListsSavesAndDeleteRemovesFilesAndRecords() {
        start(); loaded(); select(0, 1); click(R.id.action_save); until { records().size == 2 }
        nav(R.id.saved_statuses); until { saved()?.code == Success && count() == 2 }
        assertEquals(files().map { it.name }.toSet(), saved()!!.statuses.map { it.name }.toSet())
        assertEquals(NoSavedStatuses, vm.getSavedStatuses(VIDEO).value!!.code)
        select(0, 1); click(R.id.action_delete)
        assertEquals(saved()!!.statuses.map { it.fileUri }.toSet(), answerDelete().toSet())
        until { saved()?.code == NoSavedStatuses && res()!!.statuses.none { it.isSaved } }
        assertEquals(listOf<File>(), files()); assertEquals(0, records().size)
        assertEquals(app.getString(R.string.status_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test fun optionsSheetActsOnOneStatus() {
        start(); loaded()
        var s = sheet(0)
        assertTrue(shown(s, R.id.save_action)); assertFalse(shown(s, R.id.delete_action))
        click(s.findViewById(R.id.copy_action))
        assertEquals(res()!!.statuses[0].fileUri.toString(), app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        click(sheet(0).findViewById(R.id.save_action)); until { records().size == 1 }
        nav(R.id.saved_statuses); until { saved()?.code == Success && count() == 1 }
        val uri = saved()!!.statuses[0].fileUri
        s = sheet(0)
        assertFalse(shown(s, R.id.save_action)); assertTrue(shown(s, R.id.delete_action))
        click(s.findViewById(R.id.share_action)); assertEquals(listOf(uri), shared())
        click(sheet(0).findViewById(R.id.delete_action)); assertEquals(listOf(uri), answerDelete())
        until { saved()?.code == NoSavedStatuses }
    }

    @Test fun selectionEndsOnPageChangeAndReselectedTabScrollsToTop() {
        repeat(20) { file("x$it.jpg") }
        start(); loaded()
        val pager = a.findViewById<ViewPager2>(R.id.view_pager)
        select(0); assertNotNull(a.findViewById(R.id.action_share))
        pager.currentItem = 1; idle()
        assertNull(a.findViewById(R.id.action_share))
        pager.currentItem = 0; idle()
        grid().scrollToPosition(21); idle()
        val lm = grid().layoutManager as GridLayoutManager
        assertTrue(lm.findFirstVisibleItemPosition() > 0)
        nav(R.id.statuses); idle(3000)
        assertEquals(0, lm.findFirstCompletelyVisibleItemPosition())
    }

    @Test fun emptyStatesAndTheirButtons() {
        start(install = false, grant = false, files = false); until { res()?.code == NotInstalled }
        TestDevice.install(wa); refresh(); until { res()?.code == PermissionError }
        TestDevice.grantTree(wa)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(wa.packageName),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = wa.packageName; name = "Main" } })
        refresh(); until { res()?.code == NoStatuses }
        click(page().findViewById(R.id.action_button)); assertEquals(wa.packageName, started().component!!.packageName)
        // Tree granted, storage permission not: only the saved tab lacks access; its button opens the onboarding.
        nav(R.id.saved_statuses); until { saved()?.code == PermissionError }
        ShadowEnvironment.addExternalDir("emulated")
        click(page().findViewById(R.id.action_button)); assertEquals(R.id.onboard, dest())
    }

    @Test fun failedSaveAndCancelledDeleteChangeNothing() {
        start(); loaded()
        File(TestDevice.statusFolder(wa), "b.jpg").delete()
        click(item(0).findViewById(R.id.save_button)); until { snack() == app.getString(R.string.save_failed) }
        assertEquals(0, records().size); assertEquals(listOf<File>(), files())
        click(item(1).findViewById(R.id.save_button)); until { records().size == 1 }
        nav(R.id.saved_statuses); until { saved()?.code == Success && count() == 1 }
        select(0); click(R.id.action_delete); answerDelete(false)
        assertEquals(1, records().size); assertEquals(1, files().size)
    }
}
