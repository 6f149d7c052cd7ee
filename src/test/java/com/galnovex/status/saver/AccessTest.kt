package com.galnovex.status.saver

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode
import com.galnovex.status.saver.model.StatusType
import com.galnovex.status.saver.model.WaClient
import com.galnovex.status.saver.service.MessageCatcherService
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import storage.AppStorage
import utils.ClientLoader
import utils.DOCUMENTS_AUTHORITY
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    private val wa = WaClient.WHATSAPP
    private val app get() = TestDevice.app
    private lateinit var ctl: ActivityController<StatusesActivity>
    private val act get() = ctl.get()

    @After fun tearDown() = stopKoin()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        do { idle(); if (cond()) return; Thread.sleep(20) } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }
    private fun start() { ctl = Robolectric.buildActivity(StatusesActivity::class.java).setup(); idle() }
    private val vm get() = act.getViewModel<WhatSaveViewModel>()
    private fun result() = vm.getStatuses(StatusType.IMAGE).value
    private fun names() = result()?.statuses?.map { it.name }
    private fun dest() = act.findNavController(R.id.nav_host_fragment).currentDestination!!.id
    private fun page() = (act.findViewById<ViewPager2>(R.id.view_pager).getChildAt(0) as RecyclerView).getChildAt(0)
    private fun menu(id: Int) = act.findViewById<Toolbar>(R.id.toolbar).menu.let { it.performIdentifierAction(id, 0); idle(); it }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun clients() = act.findViewById<RecyclerView>(R.id.clients_list)
    private fun tree(id: String) = DocumentsContract.buildTreeDocumentUri(DOCUMENTS_AUTHORITY, id)
    private fun fabIcon() = shadowOf(act.findViewById<ExtendedFloatingActionButton>(R.id.fab).icon).createdFromResId
    private fun image(name: String, time: Long = System.currentTimeMillis() - 60_000) =
        File(TestDevice.statusFolder(wa), name).apply { writeText(name); setLastModified(time) }

    /** Taps the client row, accepts the explanation and answers the tree picker with [tree]. */
    private fun pickTree(tree: android.net.Uri): Intent {
        clients().getChildAt(0).performClick(); idle()
        press(BUTTON_POSITIVE)
        val request = shadowOf(act).nextStartedActivityForResult.intent
        shadowOf(act).receiveResult(request, RESULT_OK, Intent().setData(tree)); idle()
        return request
    }

    @Test fun onboardingGrantsStorageAndStatusFolderSoStatusesLoad() {
        TestDevice.setUp(); TestDevice.install(wa); image("a.jpg")
        start()
        waitFor { result()?.code == ResultCode.PermissionError }
        page().findViewById<View>(R.id.action_button).performClick(); idle()
        assertEquals(R.id.onboard, dest())
        assertEquals(R.drawable.ic_access_denied, fabIcon())

        act.findViewById<View>(R.id.fab).performClick()
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(listOf(READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        TestDevice.grantStorage()
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED)); idle()
        assertEquals(R.drawable.ic_access_granted, fabIcon())

        waitFor { clients().childCount == 1 }
        assertEquals("WhatsApp", text(clients().getChildAt(0), R.id.title))
        assertEquals(act.getString(R.string.client_access_missing), text(clients().getChildAt(0), R.id.subtitle))
        val request = pickTree(tree(wa.documentId))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.action)
        assertEquals(DocumentsContract.buildDocumentUri(DOCUMENTS_AUTHORITY, wa.documentId),
            request.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, android.net.Uri::class.java))
        waitFor { names() == listOf("a.jpg") }
        assertEquals(act.getString(R.string.client_access_granted), text(clients().getChildAt(0), R.id.subtitle))

        act.findViewById<View>(R.id.copy_path_button).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(wa.safDirectoryPath.endsWith(clip))

        act.onBackPressedDispatcher.onBackPressed(); idle()
        assertEquals(R.id.statuses, dest())
        waitFor { page().findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 1 }
    }

    @Test fun onboardingReleasesKeepsOnlyTheStatusFolderAndAsksBeforeLeavingWithoutAccess() {
        TestDevice.setUp(); TestDevice.install(wa); TestDevice.grantStorage(); TestDevice.grantTree(wa)
        start()
        act.findNavController(R.id.nav_host_fragment).navigate(R.id.action_to_onboard); idle()
        waitFor { clients().childCount == 1 }
        clients().getChildAt(0).performClick(); idle()
        press(BUTTON_POSITIVE)
        assertEquals(act.getString(R.string.permissions_released), ShadowToast.getTextOfLatestToast())
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
        assertEquals(act.getString(R.string.client_access_missing), text(clients().getChildAt(0), R.id.subtitle))

        pickTree(tree("primary:Download"))
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())

        act.findViewById<View>(R.id.back_button).performClick(); idle()
        assertEquals(act.getString(R.string.leave_onboarding_title), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(BUTTON_NEGATIVE)
        assertEquals(R.id.onboard, dest())
        act.onBackPressedDispatcher.onBackPressed(); idle()
        press(BUTTON_POSITIVE)
        assertEquals(R.id.statuses, dest())
    }

    @Test fun clientInUseIsTheInstalledDefaultElseTheFirstInstalled() {
        TestDevice.setUp()
        val business = WaClient.WHATSAPP_BUSINESS
        TestDevice.install(business); TestDevice.grantStorage(); TestDevice.grantTree(business); TestDevice.statusFolder(business)
        WaClient.entries.forEach {
            val c = ComponentName(it.packageName, "Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(c)
            shadowOf(app.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        ClientLoader.saveClient(app, wa)
        start()
        waitFor { result()?.code == ResultCode.NoStatuses }
        assertEquals(listOf(business), ClientLoader.getInstalledClients(app))
        page().findViewById<View>(R.id.action_button).performClick()
        assertEquals(business.packageName, shadowOf(app).nextStartedActivity.`package` ?: shadowOf(app).nextStartedActivity.component?.packageName)
    }

    private fun volume(dir: File, description: String, primary: Boolean) = StorageVolume::class.java.constructors
        .first { it.parameterCount == 14 }
        .newInstance(description, dir, dir, description, primary, !primary, primary, false, false, 0L,
            Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED) as StorageVolume

    @Test fun defaultClientAndStorageDialogsStoreTheChoice() {
        TestDevice.setUp(); TestDevice.install(wa)
        val sd = File(app.cacheDir, "sd").apply { mkdirs() }
        val sm = shadowOf(app.getSystemService(StorageManager::class.java))
        @Suppress("DEPRECATION") sm.addStorageVolume(volume(Environment.getExternalStorageDirectory(), "Internal", true))
        sm.addStorageVolume(volume(sd, "SD card", false))
        start()
        val m = menu(R.id.menu_default_client)
        var list = dialog().findViewById<RecyclerView>(R.id.recycler_view)!!
        waitFor { list.childCount == 1 }
        list.getChildAt(0).performClick(); idle()
        assertEquals("WhatsApp set as default app", ShadowToast.getTextOfLatestToast())
        assertEquals(wa, ClientLoader.loadClient(app))
        assertTrue(list.getChildAt(0).findViewById<RadioButton>(R.id.radio).isChecked)
        assertEquals(act.getString(R.string.default_client_title, "WhatsApp"), m.findItem(R.id.menu_default_client).title.toString())
        list.getChildAt(0).performClick(); idle()
        assertNull(ClientLoader.loadClient(app))
        dialog().dismiss(); idle()

        menu(R.id.menu_storage)
        list = dialog().findViewById(R.id.recycler_view)!!
        waitFor { list.childCount == 2 }
        val rows = (0..1).map { list.getChildAt(it) }
        assertEquals(listOf("Internal", "SD card"), rows.map { text(it, R.id.title) })
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.subtitle).visibility })
        assertEquals(listOf(true, false), rows.map { it.findViewById<RadioButton>(R.id.radio).isChecked })
        rows[1].performClick(); idle()
        assertEquals(sd, AppStorage(app).getSelectedVolume()!!.path)
        assertEquals(listOf(false, true), (0..1).map { list.getChildAt(it).findViewById<RadioButton>(R.id.radio).isChecked })
    }

    @Test fun skipSettingsFilterTheListAndAppLockGuardsTheMessageView() {
        TestDevice.setUp(); TestDevice.install(wa); TestDevice.grantStorage(); TestDevice.grantTree(wa)
        image("a.jpg"); image("b.jpg", System.currentTimeMillis() - 120_000)
        start()
        waitFor { names() == listOf("a.jpg", "b.jpg") }
        vm.saveStatus(result()!!.statuses[1])
        ctl.pause().resume(); idle()
        image("c.jpg", System.currentTimeMillis() + 60_000)
        menu(R.id.menu_skip_viewed)
        waitFor { names() == listOf("c.jpg") }
        menu(R.id.menu_skip_viewed); menu(R.id.menu_skip_saved)
        waitFor { names() == listOf("c.jpg", "a.jpg") }

        val m = menu(R.id.menu_app_lock)
        assertTrue(m.findItem(R.id.menu_app_lock).isChecked)
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, MessageCatcherService::class.java), true)
        act.findViewById<View>(R.id.conversations).performClick(); idle()
        act.findViewById<View>(R.id.message_view_button).performClick(); idle()
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", shadowOf(act).nextStartedActivityForResult.intent.action)
        assertEquals(R.id.conversations, dest())
    }
}
