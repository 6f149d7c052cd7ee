/*
 * Robolectric tests of how StatusesActivity gains and uses storage access. They cover onboarding
 * with all-files access, picking and releasing a client's status folder, the default client and
 * storage volume dialogs, the viewed and saved filters, the app lock, and listing a removable
 * volume's statuses before Android 10. Each test calls TestDevice.setUp, installs clients, writes
 * status files and then launches the activity. It drives the activity through menu actions, taps
 * and dialog buttons, idling or waiting after each step because loading is asynchronous. Koin is
 * stopped after each test so the next launch can start it again.
 */
package com.galnovex.status.saver

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode.NoSavedStatuses
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode.NoStatuses
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode.PermissionError
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode.Success
import com.galnovex.status.saver.model.StatusType.IMAGE
import com.galnovex.status.saver.model.WaClient
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import storage.AppStorage
import utils.ClientLoader
import utils.DOCUMENTS_AUTHORITY
import utils.PreferencesHelper
import utils.UriUtils
import utils.prefs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    /**
     * The client that every test installs.
     */
    private val whatsApp = WaClient.WHATSAPP
    /**
     * Read through getters because TestDevice.setUp runs inside each test and the controller
     * exists only after launch.
     */
    private val app get() = TestDevice.app
    private lateinit var controller: ActivityController<StatusesActivity>
    private val activity get() = controller.get()
    /**
     * Resolved through Koin from the current activity on each access.
     */
    private val viewModel get() = activity.getViewModel<WhatSaveViewModel>()

    @After fun tearDown() = stopKoin()

    /**
     * First launch with all-files access denied: onboarding, granting access, picking the folder,
     * copying its path, releasing the grant and leaving with and without confirmation.
     */
    @Test fun onboarding() {
        TestDevice.setUp()
        TestDevice.install(whatsApp)
        image("first.jpg")
        TestDevice.allowAllFilesAccess(false)
        controller = TestDevice.launch()
        openOnboarding()
        // On this first launch the permission warning and footer are hidden and only the grant
        // hint shows; the later-launch test expects all three.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), onboardingTexts())
        assertEquals(R.drawable.ic_access_denied, fabIcon())

        // Without access, the fab opens the system all-files access screen for this package.
        tap(activity.findViewById(R.id.fab))
        val accessScreen = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, accessScreen.action)
        assertEquals("package:${app.packageName}", accessScreen.dataString)
        TestDevice.allowAllFilesAccess(true)
        // Pausing and resuming makes the activity check access again, which switches the fab icon.
        controller.pause().resume()
        TestDevice.idle()
        assertEquals(R.drawable.ic_access_granted, fabIcon())
        // Waits for the saved-statuses query to answer before reading the client row.
        TestDevice.waitFor { viewModel.getSavedStatuses(IMAGE).value?.code == NoSavedStatuses }

        // All-files access alone leaves the client row marked as missing its folder grant.
        assertEquals(activity.getString(R.string.client_access_missing), clientState())
        val picker = pickTree(whatsApp.documentId)
        // The picker is asked to open at the client's own status folder.
        val initialFolder = picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)
        assertEquals(whatsApp.documentId, DocumentsContract.getDocumentId(initialFolder))
        // Once the folder is granted, the image written before launch is listed.
        TestDevice.waitFor { imageNames() == listOf("first.jpg") }
        assertEquals(activity.getString(R.string.client_access_granted), clientState())

        tap(activity.findViewById(R.id.copy_path_button))
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The copied text is a trailing part of the client's folder path.
        assertTrue(whatsApp.safDirectoryPath.endsWith(clipboard.primaryClip!!.getItemAt(0).text.toString()))

        tap(clientRow())
        // Confirming the dialog of a granted row releases its persisted grant, leaving none.
        press(BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.permissions_released), ShadowToast.getTextOfLatestToast())
        assertEquals(0, app.contentResolver.persistedUriPermissions.size)

        tap(activity.findViewById(R.id.back_button))
        // With no folder granted, leaving asks first; the negative button stays on onboarding,
        // while system back followed by the positive button leaves.
        press(BUTTON_NEGATIVE)
        assertEquals(R.id.onboard, destination())
        back()
        press(BUTTON_POSITIVE)
        assertEquals(R.id.statuses, destination())
    }

    /**
     * Settings from the toolbar menu: default client, storage volume, the skip-viewed and
     * skip-saved filters, and the app lock.
     */
    @Test fun settings() {
        TestDevice.setUp()
        TestDevice.install(whatsApp)
        TestDevice.grantTree(whatsApp)
        val sdCard = addVolumes()
        // older.jpg is two minutes old and old.jpg one, so newest-first order lists old.jpg before
        // older.jpg.
        image("older.jpg", 120_000)
        image("old.jpg")
        controller = TestDevice.launch()
        TestDevice.waitFor { imageNames() == listOf("old.jpg", "older.jpg") }

        val menu = menuAction(R.id.menu_default_client)
        // One row, because only WhatsApp is installed.
        val clients = dialogList(1)
        tap(clients.getChildAt(0))
        assertEquals("WhatsApp set as default app", ShadowToast.getTextOfLatestToast())
        assertEquals(whatsApp, ClientLoader.loadClient(app))
        assertEquals("Default app: WhatsApp", menu.findItem(R.id.menu_default_client).title.toString())
        ShadowDialog.getLatestDialog().dismiss()

        menuAction(R.id.menu_storage)
        // Two rows: the primary volume and the SD folder from addVolumes.
        val volumes = dialogList(2)
        tap(volumes.getChildAt(1))
        assertEquals(sdCard, AppStorage(app).getSelectedVolume()!!.path)
        // Choosing the second row stores its folder as the selected volume and leaves only its
        // radio checked.
        assertEquals(listOf(false, true), radioChecks(volumes))
        ShadowDialog.getLatestDialog().dismiss()

        // Saves the second listed status, older.jpg.
        tap(page().findViewById<RecyclerView>(R.id.recycler_view).getChildAt(1).findViewById(R.id.save_button))
        TestDevice.waitFor { viewModel.getStatuses(IMAGE).value!!.statuses[1].isSaved }
        // Leaving the list marks what it showed as viewed.
        controller.pause().resume()
        TestDevice.idle()
        // A negative age dates new.jpg one minute in the future, so it is later than the viewed
        // time stored on pause and stays unviewed.
        image("new.jpg", -60_000)
        // Skip viewed keeps only new.jpg, because old.jpg and older.jpg were modified before the
        // viewed time.
        menuAction(R.id.menu_skip_viewed)
        TestDevice.waitFor { imageNames() == listOf("new.jpg") && shownCount() == 1 }
        // The first action turns skip viewed off again; skip saved then hides older.jpg, which
        // leaves new.jpg and old.jpg.
        menuAction(R.id.menu_skip_viewed)
        menuAction(R.id.menu_skip_saved)
        TestDevice.waitFor { imageNames() == listOf("new.jpg", "old.jpg") && shownCount() == 2 }

        // The app lock item becomes checked and its preference is stored as true.
        val appLock = menuAction(R.id.menu_app_lock).findItem(R.id.menu_app_lock)
        assertTrue(appLock.isCheckable && appLock.isChecked)
        assertTrue(app.prefs.getBoolean(PreferencesHelper.APP_LOCK, false))
    }

    /**
     * A second launch shows every onboarding text; picking a folder other than the status folder
     * grants nothing.
     */
    @Test fun laterLaunchShowsUsualOnboardingAndTreePickerKeepsOnlyStatusFolder() {
        TestDevice.setUp()
        TestDevice.install(whatsApp)
        image("first.jpg")
        // A full first lifecycle, so the next launch is no longer the first.
        TestDevice.launch().pause().stop().destroy()
        controller = TestDevice.launch()
        openOnboarding()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), onboardingTexts())

        // A folder that is not the client's status folder is not kept as a persisted grant.
        pickTree("primary:Download")
        assertEquals(0, app.contentResolver.persistedUriPermissions.size)
        assertEquals(activity.getString(R.string.client_access_missing), clientState())
        pickTree(whatsApp.documentId)
        // Picking the status folder keeps exactly one grant.
        assertEquals(1, app.contentResolver.persistedUriPermissions.size)
        // With a folder granted, leaving asks nothing.
        back()
        assertEquals(R.id.statuses, destination())
        TestDevice.waitFor { shownCount() == 1 }
    }

    /**
     * The client launched is the saved default when it is installed; otherwise it is the first
     * installed client.
     */
    @Test fun clientInUseIsInstalledDefaultElseFirstInstalled() {
        val business = WaClient.WHATSAPP_BUSINESS
        TestDevice.setUp()
        installLaunchable(whatsApp)
        TestDevice.grantTree(whatsApp)
        TestDevice.statusFolder(whatsApp)
        // Business is saved as the default before it is installed.
        ClientLoader.saveClient(app, business)
        controller = TestDevice.launch()
        TestDevice.waitFor { viewModel.getStatuses(IMAGE).value?.code == NoStatuses }
        // The page's action button starts the launch activity of the client in use.
        page().findViewById<View>(R.id.action_button).performClick()
        assertEquals(whatsApp.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)

        // Once Business is installed, the saved default is the one launched.
        installLaunchable(business)
        page().findViewById<View>(R.id.action_button).performClick()
        assertEquals(business.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    /**
     * Tapping the default client again clears it; the storage dialog lists only mounted volumes
     * and marks the primary one.
     */
    @Test fun defaultClientClearsOnSecondTapAndStorageListsMountedVolumesPrimaryMarked() {
        TestDevice.setUp()
        TestDevice.install(whatsApp)
        addVolumes()
        val storageManager = shadowOf(app.getSystemService(StorageManager::class.java))
        // This unmounted volume is left out of the storage dialog, which still has two rows.
        storageManager.addStorageVolume(volume(File(app.cacheDir, "usb"), "USB", false, Environment.MEDIA_UNMOUNTED))
        controller = TestDevice.launch()

        menuAction(R.id.menu_default_client)
        val clients = dialogList(1)
        tap(clients.getChildAt(0))
        assertEquals(listOf(true), radioChecks(clients))
        // The second tap on the checked row removes the default, so no client is saved and no
        // radio stays checked.
        tap(clients.getChildAt(0))
        assertEquals(activity.getString(R.string.default_client_removed), ShadowToast.getTextOfLatestToast())
        assertNull(ClientLoader.loadClient(app))
        assertEquals(listOf(false), radioChecks(clients))
        ShadowDialog.getLatestDialog().dismiss()

        menuAction(R.id.menu_storage)
        val volumes = dialogList(2)
        val subtitles = (0..1).map { volumes.getChildAt(it).findViewById<TextView>(R.id.subtitle) }
        // Only the primary row shows a subtitle.
        assertEquals(listOf(View.VISIBLE, View.GONE), subtitles.map { it.visibility })
        assertEquals(activity.getString(R.string.primary_storage), subtitles[0].text.toString())
        // With no volume chosen, the primary one is checked.
        assertEquals(listOf(true, false), radioChecks(volumes))
    }

    /**
     * With the legacy read and write permissions and the SD volume selected, the statuses come
     * from that volume's status folder.
     */
    @Test fun statusesOfChosenVolumeListBelowAndroid10() {
        TestDevice.setUp()
        TestDevice.install(whatsApp)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val sdCard = addVolumes()
        val storage = AppStorage(app)
        storage.select(storage.getStorageLocations().single { it.path == sdCard })
        val statusFolder = File(sdCard, "WhatsApp/Media/.Statuses").apply { mkdirs() }
        File(statusFolder, "card.jpg").writeText("card")
        controller = TestDevice.launch()

        // The load runs inside TestDevice.onRelease for Android P, then waits for a Success
        // answer.
        TestDevice.onRelease(Build.VERSION_CODES.P) {
            viewModel.loadStatuses(IMAGE)
            TestDevice.waitFor { viewModel.getStatuses(IMAGE).value?.code == Success }
        }
        val status = viewModel.getStatuses(IMAGE).value!!.statuses.single()
        assertEquals("card.jpg", status.name)
        // The status Uri uses the app's FileProvider authority and reads back the text written
        // into the file.
        assertEquals(UriUtils.AUTHORITY, status.fileUri.authority)
        assertEquals("card", app.contentResolver.openInputStream(status.fileUri)!!.use { it.reader().readText() })
    }

    /**
     * The age is in milliseconds before now and defaults to one minute; a negative age dates the
     * file in the future.
     */
    private fun image(name: String, age: Long = 60_000) {
        val file = File(TestDevice.statusFolder(whatsApp), name)
        file.writeText(name)
        file.setLastModified(System.currentTimeMillis() - age)
    }

    /**
     * Null until the image query has answered.
     */
    private fun imageNames() = viewModel.getStatuses(IMAGE).value?.statuses?.map { it.name }

    /**
     * ViewPager2 keeps its pages in an inner RecyclerView at child 0, and that view's child 0 is
     * the first page shown.
     */
    private fun page() = (activity.findViewById<ViewPager2>(R.id.view_pager).getChildAt(0) as RecyclerView).getChildAt(0)

    /**
     * Null when the page's list has no adapter.
     */
    private fun shownCount() = page().findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount

    private fun destination() = activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id

    /**
     * Idles so that work posted by the click runs before the next check.
     */
    private fun tap(view: View) {
        view.performClick()
        TestDevice.idle()
    }

    /**
     * The latest dialog must be an AlertDialog, or the cast throws.
     */
    private fun press(button: Int) = tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(button))

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        TestDevice.idle()
    }

    /**
     * Runs the item as if it were selected and returns the menu, so callers can read its items
     * afterwards.
     */
    private fun menuAction(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.apply {
        performIdentifierAction(id, 0)
        TestDevice.idle()
    }

    /**
     * Waits until the dialog's list has laid out exactly the given number of rows.
     */
    private fun dialogList(rows: Int) = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view).apply {
        TestDevice.waitFor { childCount == rows }
    }

    private fun radioChecks(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<RadioButton>(R.id.radio).isChecked
    }

    /** The statuses page's permission error button opens onboarding, which lists the clients. */
    private fun openOnboarding() {
        // The statuses page shows its action button for a PermissionError answer.
        TestDevice.waitFor { viewModel.getStatuses(IMAGE).value?.code == PermissionError }
        tap(page().findViewById(R.id.action_button))
        // The clients list exists only once onboarding is shown, hence the null-safe lookup.
        TestDevice.waitFor { activity.findViewById<RecyclerView>(R.id.clients_list)?.getChildAt(0) != null }
    }

    /**
     * Visibilities in the order warning, footer, grant hint.
     */
    private fun onboardingTexts() = listOf(R.id.permission_warning, R.id.footer, R.id.grant_hint).map {
        activity.findViewById<View>(it).visibility
    }

    private fun clientRow() = activity.findViewById<RecyclerView>(R.id.clients_list).getChildAt(0)

    private fun clientState() = clientRow().findViewById<TextView>(R.id.subtitle).text.toString()

    /**
     * The drawable resource the fab icon was created from, which tells the granted icon from the
     * denied one.
     */
    private fun fabIcon() = shadowOf(activity.findViewById<MaterialButton>(R.id.fab).icon).createdFromResId

    /** Answers the client row's tree picker with the folder [documentId]; returns the picker's request. */
    private fun pickTree(documentId: String): Intent {
        tap(clientRow())
        // Confirming the row's dialog starts the tree picker for a result.
        press(BUTTON_POSITIVE)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The answer is a tree Uri under DOCUMENTS_AUTHORITY for the given document id.
        val answer = Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCUMENTS_AUTHORITY, documentId))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        TestDevice.idle()
        return request
    }

    /**
     * Adds a "Main" activity with a MAIN and LAUNCHER filter, so the package manager can resolve a
     * launch intent for the client.
     */
    private fun installLaunchable(client: WaClient) {
        val launcher = ComponentName(client.packageName, "Main")
        TestDevice.install(client)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        val filter = IntentFilter(Intent.ACTION_MAIN)
        filter.addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, filter)
    }

    /** The primary volume over the device's storage and a removable one; returns the removable one's folder. */
    @Suppress("DEPRECATION")
    private fun addVolumes(): File {
        val sdCard = File(app.cacheDir, "sd")
        val storageManager = shadowOf(app.getSystemService(StorageManager::class.java))
        // The external storage directory is deprecated, hence the suppression on this function.
        storageManager.addStorageVolume(volume(Environment.getExternalStorageDirectory(), "Internal", true))
        storageManager.addStorageVolume(volume(sdCard, "SD", false))
        return sdCard
    }

    /**
     * The StorageVolume constructor is not public API, so reflection takes the one with 14
     * parameters and passes values in its order. primary fills the primary positions and its
     * negation one other; state defaults to mounted. If no such constructor exists, first throws.
     */
    private fun volume(folder: File, name: String, primary: Boolean, state: String = Environment.MEDIA_MOUNTED) =
        StorageVolume::class.java.constructors.first { it.parameterCount == 14 }.newInstance(
            name, folder, folder, name, primary, !primary, primary, false, false, 0L,
            Process.myUserHandle(), null, null, state
        ) as StorageVolume
}
