/*
 * Covers the statuses and saved tabs under Robolectric. launchWithStatuses installs the client,
 * grants its folder and writes status files whose content is their own name and whose modified
 * time sets their order, then waits for the view model's images result. Tests act through the grid
 * inside the current tab's ViewPager2, its options sheet, the selection action bar and the
 * toolbar. Results are checked in the view model's LiveData, the Download/Status Saver folder, the
 * saved_statuses table, started intents, and snackbars or toasts. Deletes of saved files go
 * through a system request, which answerDeleteRequest answers with the object returned by
 * TestDevice.setUp.
 */
package com.galnovex.status.saver

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.database.StatusDatabase
import com.galnovex.status.saver.fragments.base.AbsStatusesFragment
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode
import com.galnovex.status.saver.model.StatusType
import com.galnovex.status.saver.model.WaClient
import com.google.android.material.navigation.NavigationBarView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import utils.UriUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusesTest {
    private val client = WaClient.WHATSAPP
    /**
     * This is a field initializer, so TestDevice.setUp runs as each test's instance is made,
     * before any test body. The returned object answers delete requests.
     */
    private val mediaStore = TestDevice.setUp()
    private lateinit var activity: StatusesActivity
    private val app get() = TestDevice.app

    @After
    fun tearDown() = stopKoin()

    @Test
    fun browseStatuses() {
        launchWithStatuses()
        // Statuses are listed newest first by modified time: b at 3,000,000, c at 2,000,000, then
        // a at 1,000,000. .hidden.jpg is not listed even though it is newest, and v.mp4 shows only
        // under videos.
        assertEquals(listOf("b.jpg", "c.jpg", "a.jpg"), names())
        assertEquals(3, itemCount())
        statusFile("d.jpg", 5_000_000)
        refresh()
        // d.jpg, at 5,000,000, goes to the top after a refresh.
        TestDevice.waitFor { names() == listOf("d.jpg", "b.jpg", "c.jpg", "a.jpg") && itemCount() == 4 }
        TestDevice.waitFor { statuses(StatusType.VIDEO)?.code == ResultCode.Success }
        assertEquals(listOf("v.mp4"), names(StatusType.VIDEO))
    }

    @Test
    fun saveStatuses() {
        launchWithStatuses()
        // Selects c.jpg and a.jpg, at positions 1 and 2.
        select(1, 2)
        clickAction(R.id.action_save)
        waitForSnackbar(R.string.all_statuses_saved)
        TestDevice.waitFor { savedBadgeShown(2) }
        // Each saved file holds its source's name as text. Pairing content with file name must
        // therefore give the same (name, fileName) rows as the table.
        assertEquals(savedFiles().map { it.readText() to it.name }.toSet(), savedRecords().toSet())
        // A single save of b.jpg from its own card.
        click(item(0).findViewById(R.id.save_button))
        waitForSnackbar(R.string.status_saved)
        TestDevice.waitFor { savedBadgeShown(0) }
        // A saved status is saved again once confirmed, in a file of its own.
        click(item(0).findViewById(R.id.save_button))
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        // The copy is written after its file is created, so the content is waited for.
        TestDevice.waitFor { savedFiles().count { it.readText() == "b.jpg" } == 2 }
        // Four files in all: c.jpg, a.jpg and two copies of b.jpg.
        assertEquals(4, savedFiles().size)
    }

    @Test
    fun shareStatuses() {
        launchWithStatuses()
        // The sheet of position 1, c.jpg, shares that status.
        click(options(1).findViewById(R.id.share_action))
        val shared = sharedIntent()
        assertEquals("image/jpeg", shared.type)
        val uri = sharedUris(shared).single()
        // Shared files go out through the app's own content authority, not as file paths.
        assertEquals(UriUtils.AUTHORITY, uri.authority)
        assertEquals("c.jpg", read(uri))
        select(0, 1)
        clickAction(R.id.action_share)
        // The contents are sorted, because the order within the share is not checked.
        assertEquals(listOf("b.jpg", "c.jpg"), sharedUris().map { read(it) }.sorted())
    }

    @Test
    fun previewStatus() {
        launchWithStatuses()
        click(item(0))
        val preview = startedActivity()
        assertEquals(Intent.ACTION_VIEW, preview.action)
        // The preview opens the first status's file URI with ACTION_VIEW.
        assertEquals(statuses()!!.statuses[0].fileUri, preview.data)
    }

    @Test
    fun savedTab() {
        launchWithStatuses()
        select(0, 1)
        clickAction(R.id.action_save)
        TestDevice.waitFor { savedRecords().size == 2 }
        openSavedTab(2)
        // The saved tab lists one entry per saved file, matched by name.
        assertEquals(savedFiles().map { it.name }.toSet(), savedStatuses()!!.statuses.map { it.name }.toSet())
        select(0, 1)
        val savedUris = savedStatuses()!!.statuses.map { it.fileUri }
        // Before Android R the selection is deleted only once the user confirms it.
        TestDevice.onRelease(Build.VERSION_CODES.Q) {
            clickAction(R.id.action_delete)
        }
        // A confirmation dialog appears, and cancelling it deletes nothing.
        val confirmation = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(confirmation.isShowing)
        click(confirmation.getButton(AlertDialog.BUTTON_NEGATIVE))
        assertEquals(2, savedFiles().size)
        // A cancelled delete request changes nothing.
        clickAction(R.id.action_delete)
        answerDeleteRequest(allow = false)
        // A refused request leaves both records and files in place, and shows no toast.
        assertEquals(2 to 2, savedRecords().size to savedFiles().size)
        assertNull(ShadowToast.getLatestToast())
        clickAction(R.id.action_delete)
        // The request asks for exactly the selected saved URIs.
        assertEquals(savedUris.toSet(), answerDeleteRequest(allow = true).toSet())
        // After the delete, the saved tab is empty and no status in the statuses tab is still
        // marked saved.
        TestDevice.waitFor { savedStatuses()?.code == ResultCode.NoSavedStatuses && statuses()!!.statuses.none { it.isSaved } }
        assertEquals(0 to 0, savedRecords().size to savedFiles().size)
        assertEquals(app.getString(R.string.status_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statusOptionsSheet() {
        launchWithStatuses()
        val sheet = options(1)
        assertTrue(sheet.findViewById<View>(R.id.save_action).isShown)
        // An unsaved status's sheet offers save but not delete; the saved tab's sheet below is the
        // reverse.
        assertFalse(sheet.findViewById<View>(R.id.delete_action).isShown)
        click(sheet.findViewById(R.id.copy_action))
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Copy puts the status's file URI on the clipboard as text.
        assertEquals(statuses()!!.statuses[1].fileUri.toString(), clipboard.primaryClip!!.getItemAt(0).text)
        click(options(1).findViewById(R.id.save_action))
        TestDevice.waitFor { savedRecords().size == 1 }
        openSavedTab(1)
        val savedUri = savedStatuses()!!.statuses[0].fileUri
        val savedSheet = options(0)
        assertFalse(savedSheet.findViewById<View>(R.id.save_action).isShown)
        assertTrue(savedSheet.findViewById<View>(R.id.delete_action).isShown)
        click(savedSheet.findViewById(R.id.share_action))
        assertEquals(listOf(savedUri), sharedUris())
        click(options(0).findViewById(R.id.delete_action))
        assertEquals(listOf(savedUri), answerDeleteRequest(allow = true))
        TestDevice.waitFor { savedStatuses()?.code == ResultCode.NoSavedStatuses }
    }

    @Test
    fun selectionMode() {
        // Twenty more files at the default time of 1,000 sort after a.jpg. That makes 23 items,
        // with 22 as the last position.
        repeat(20) { statusFile("more$it.jpg") }
        launchWithStatuses()
        select(0)
        assertNotNull(activity.findViewById(R.id.action_save))
        // The statuses tab's action bar has no delete action.
        assertNull(activity.findViewById(R.id.action_delete))
        // A tap toggles instead of previewing; with none selected the mode ends.
        click(item(0))
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(activity.findViewById(R.id.action_share))
        select(0)
        // Switching pages ends the selection, so no share action remains.
        pager().currentItem = 1
        TestDevice.idle()
        assertNull(activity.findViewById(R.id.action_share))
        pager().currentItem = 0
        grid().scrollToPosition(22)
        TestDevice.idle()
        val layout = grid().layoutManager as GridLayoutManager
        // The grid is scrolled far enough that its first row is off screen.
        assertTrue(layout.findFirstVisibleItemPosition() > 0)
        openTab(R.id.statuses)
        // Selecting the tab that is already open scrolls its grid back to the top.
        TestDevice.waitFor { layout.findFirstCompletelyVisibleItemPosition() == 0 }
    }

    @Test
    fun emptyStatesAndTheirButtons() {
        // With no all-files access and no client, the images result is NotInstalled. Installing
        // the client gives PermissionError, and a granted folder with no files gives NoStatuses.
        TestDevice.allowAllFilesAccess(false)
        activity = TestDevice.launch().get()
        TestDevice.waitFor { statuses()?.code == ResultCode.NotInstalled }
        TestDevice.install(client)
        refresh()
        TestDevice.waitFor { statuses()?.code == ResultCode.PermissionError }
        TestDevice.grantTree(client)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(client.packageName)
        val clientActivity = ActivityInfo()
        clientActivity.packageName = client.packageName
        clientActivity.name = "MainActivity"
        // Registers a launcher activity for the client, so the empty state's button has something
        // to open.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply { activityInfo = clientActivity })
        refresh()
        TestDevice.waitFor { statuses()?.code == ResultCode.NoStatuses }
        click(page().findViewById(R.id.action_button))
        // The NoStatuses button starts the client's launcher activity.
        assertEquals(client.packageName, startedActivity().component!!.packageName)
        // Without storage access the saved tab's button opens the onboarding.
        openTab(R.id.saved_statuses)
        TestDevice.waitFor { savedStatuses()?.code == ResultCode.PermissionError }
        click(page().findViewById(R.id.action_button))
        assertEquals(R.id.onboard, activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun failedPreviewSaveAndShare() {
        launchWithStatuses()
        // With checkActivities on, a preview with no activity to show it throws. The app shows
        // this as the image_preview_failed snackbar.
        shadowOf(app).checkActivities(true)
        click(item(0))
        waitForSnackbar(R.string.image_preview_failed)
        // Turned off again so that later started intents are only recorded.
        shadowOf(app).checkActivities(false)
        // A status whose file is gone is not saved, and a share leaves it out.
        File(TestDevice.statusFolder(client), "b.jpg").delete()
        click(item(0).findViewById(R.id.save_button))
        waitForSnackbar(R.string.save_failed)
        assertEquals(0 to 0, savedRecords().size to savedFiles().size)
        click(options(0).findViewById(R.id.share_action))
        // Sharing a missing file shows a progress dialog, which closes with nothing started.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress is AlertDialog)
        TestDevice.waitFor { !progress.isShowing }
        assertNull(shadowOf(app).nextStartedActivity)
        select(0, 1)
        clickAction(R.id.action_share)
        // Of b.jpg and c.jpg, only c.jpg's file still exists, so only it is shared.
        assertEquals(listOf("c.jpg"), sharedUris().map { read(it) })
        assertFalse(progress.isShowing)
    }

    private fun statusFile(name: String, modified: Long = 1_000) {
        val file = File(TestDevice.statusFolder(client), name)
        // The content is the name, which lets reads and saved files be matched back to their
        // status.
        file.writeText(name)
        file.setLastModified(modified)
    }

    /** The client's folder granted, with three images, a video and a hidden file. */
    private fun launchWithStatuses() {
        TestDevice.install(client)
        TestDevice.grantTree(client)
        statusFile("a.jpg", 1_000_000)
        statusFile("b.jpg", 3_000_000)
        statusFile("c.jpg", 2_000_000)
        statusFile("v.mp4", 2_000_000)
        statusFile(".hidden.jpg", 4_000_000)
        activity = TestDevice.launch().get()
        // The grid must also hold items before item() can find its rows.
        TestDevice.waitFor { statuses()?.code == ResultCode.Success && itemCount() > 0 }
    }

    /**
     * Reads the current LiveData value from the activity's view model; it is null until the first
     * load.
     */
    private fun statuses(type: StatusType = StatusType.IMAGE) = activity.getViewModel<WhatSaveViewModel>().getStatuses(type).value

    private fun savedStatuses() = activity.getViewModel<WhatSaveViewModel>().getSavedStatuses(StatusType.IMAGE).value

    /**
     * Returns null while the result is not yet loaded.
     */
    private fun names(type: StatusType = StatusType.IMAGE) = statuses(type)?.statuses?.map { it.name }

    private fun refresh() {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_refresh, 0)
        TestDevice.idle()
    }

    private fun openTab(destination: Int) {
        activity.findViewById<NavigationBarView>(R.id.bottom_navigation).selectedItemId = destination
        TestDevice.idle()
    }

    private fun openSavedTab(count: Int) {
        openTab(R.id.saved_statuses)
        TestDevice.waitFor { savedStatuses()?.code == ResultCode.Success && itemCount() == count }
    }

    /**
     * The activity's primary navigation fragment hosts the tabs. Its own primary navigation
     * fragment is the tab shown, which must be an AbsStatusesFragment.
     */
    private fun pager() = (activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
        .primaryNavigationFragment as AbsStatusesFragment).viewPager

    private fun page(): View {
        // ViewPager2 holds its pages in an inner RecyclerView, which is its first child.
        val pages = pager().getChildAt(0) as RecyclerView
        return pages.layoutManager!!.findViewByPosition(pager().currentItem)!!
    }

    private fun grid() = page().findViewById<RecyclerView>(R.id.recycler_view)

    private fun itemCount() = grid().adapter!!.itemCount

    /**
     * Throws when the position is not laid out, so only rows on screen can be used.
     */
    private fun item(position: Int) = grid().layoutManager!!.findViewByPosition(position)!!

    private fun savedBadgeShown(position: Int) = item(position).findViewById<View>(R.id.saved_badge).isShown

    private fun click(view: View) {
        view.performClick()
        TestDevice.idle()
    }

    /** A long press starts selection mode; taps add the others. */
    private fun select(vararg positions: Int) {
        // Taps after the long press toggle the other positions; tapping the first one again would
        // deselect it.
        item(positions.first()).performLongClick()
        positions.drop(1).forEach { click(item(it)) }
    }

    private fun clickAction(action: Int) = click(activity.findViewById(action))

    private fun options(position: Int): Dialog {
        click(item(position).findViewById(R.id.options_button))
        // The sheet is the latest dialog shown.
        return ShadowDialog.getLatestDialog()
    }

    private fun waitForSnackbar(message: Int) = TestDevice.waitFor {
        // The text view is null until a snackbar is shown, hence the safe calls.
        activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == activity.getString(message)
    }

    /**
     * listFiles gives null while the folder does not exist, so orEmpty returns no files.
     */
    private fun savedFiles() = File(Environment.getExternalStorageDirectory(), "Download/Status Saver").listFiles().orEmpty()

    private fun savedRecords(): List<Pair<String, String>> {
        val database = GlobalContext.get().get<StatusDatabase>().openHelper.readableDatabase
        return database.query("SELECT name, fileName FROM saved_statuses").use { cursor ->
            List(cursor.count) {
                // Rows are read by position into a list of (name, fileName) pairs.
                cursor.moveToPosition(it)
                cursor.getString(0) to cursor.getString(1)
            }
        }
    }

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }

    /**
     * Keeps the value found by the condition itself. Calls such as nextStartedActivity remove what
     * they return, so a second call would miss it.
     */
    private fun <T : Any> waitForValue(next: () -> T?): T {
        var value: T? = null
        TestDevice.waitFor {
            value = next()
            value != null
        }
        return value!!
    }

    private fun startedActivity() = waitForValue { shadowOf(app).nextStartedActivity }

    /**
     * The started activity is a chooser, and the share itself is its EXTRA_INTENT.
     */
    private fun sharedIntent() = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    /**
     * The default argument takes the next started activity, so each call consumes one.
     */
    private fun sharedUris(shared: Intent = sharedIntent()) = List(shared.clipData!!.itemCount) { shared.clipData!!.getItemAt(it).uri }

    /** Answers the system's delete request; returns the files it asked for. */
    private fun answerDeleteRequest(allow: Boolean): List<Uri> {
        // Entries with a negative request code are dropped, and the wait goes on to the next one.
        val request = waitForValue { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 } }
        // Read before answering, so the list holds what the request asked for.
        val asked = mediaStore.pendingDeletes
        if (allow) {
            mediaStore.confirmDeleteRequest()
        }
        // The activity gets RESULT_OK only when allowed. Otherwise it gets RESULT_CANCELED, with
        // nothing confirmed.
        shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        TestDevice.idle()
        return asked
    }
}
