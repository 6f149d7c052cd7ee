package com.galnovex.status.saver

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.*
import android.content.*
import android.content.DialogInterface.*
import android.os.*
import android.os.storage.*
import android.provider.DocumentsContract.*
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.model.StatusQueryResult.ResultCode.*
import com.galnovex.status.saver.model.StatusType.IMAGE
import com.galnovex.status.saver.model.WaClient
import com.galnovex.status.saver.service.MessageCatcherService
import com.google.android.material.button.MaterialButton
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import storage.AppStorage
import utils.ClientLoader
import utils.DOCUMENTS_AUTHORITY
import java.io.File
import com.galnovex.status.saver.TestDevice as D

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    val wa = WaClient.WHATSAPP
    val app get() = D.app
    lateinit var ctl: ActivityController<StatusesActivity>
    val act get() = ctl.get()

    @After fun tearDown() = stopKoin()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun until(c: () -> Boolean) { repeat(250) { idle(); if (c()) return; Thread.sleep(20) }; fail("timed out") }
    fun start() { ctl = Robolectric.buildActivity(StatusesActivity::class.java).setup(); idle() }
    val vm get() = act.getViewModel<WhatSaveViewModel>()
    fun result() = vm.getStatuses(IMAGE).value
    fun names() = result()?.statuses?.map { it.name }
    fun nav() = act.findNavController(R.id.nav_host_fragment)
    fun dest() = nav().currentDestination!!.id
    fun page() = (act.findViewById<ViewPager2>(R.id.view_pager).getChildAt(0) as RecyclerView).getChildAt(0)
    fun button() = page().findViewById<View>(R.id.action_button)
    fun list() = page().findViewById<RecyclerView>(R.id.recycler_view)
    fun shown() = list().adapter?.itemCount
    fun menu(id: Int) = act.findViewById<Toolbar>(R.id.toolbar).menu.apply { performIdentifierAction(id, 0); idle() }
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun View.tap() { performClick(); idle() }
    fun tap(id: Int) = act.findViewById<View>(id).tap()
    fun back() { act.onBackPressedDispatcher.onBackPressed(); idle() }
    fun grants() = app.contentResolver.persistedUriPermissions.size
    fun str(id: Int) = act.getString(id)
    fun toast() = ShadowToast.getTextOfLatestToast()
    fun press(which: Int) = dialog().getButton(which).tap()
    fun state() = row().findViewById<TextView>(R.id.subtitle).text.toString()
    fun View.checked() = findViewById<RadioButton>(R.id.radio).isChecked
    fun row() = act.findViewById<RecyclerView>(R.id.clients_list).getChildAt(0)
    fun fabIcon() = shadowOf(act.findViewById<MaterialButton>(R.id.fab).icon).createdFromResId
    fun image(name: String, age: Long = 60_000) =
        File(D.statusFolder(wa), name).apply { writeText(name); setLastModified(System.currentTimeMillis() - age) }

    fun pickTree(id: String) = shadowOf(act).run {
        row().tap(); press(BUTTON_POSITIVE)
        nextStartedActivityForResult.intent.also { receiveResult(it, Activity.RESULT_OK, Intent().setData(buildTreeDocumentUri(DOCUMENTS_AUTHORITY, id))); idle() }
    }

    @Test fun onboardingGrantsStorageAndStatusFolder() {
        D.setUp(); D.install(wa); image("a.jpg")
        // No all-files access (op 92)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(92, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        start()
        until { result()?.code == PermissionError }
        button().tap()
        assertEquals(R.drawable.ic_access_denied, fabIcon())

        tap(R.id.fab)
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(READ_EXTERNAL_STORAGE, asked.requestedPermissions.single())
        D.grantStorage()
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0)); idle()
        assertEquals(R.drawable.ic_access_granted, fabIcon())
        until { vm.getSavedStatuses(IMAGE).value?.code == NoSavedStatuses }

        until { row() != null }
        assertEquals(str(R.string.client_access_missing), state())
        val request = pickTree(wa.documentId)
        assertEquals(wa.documentId, getDocumentId(request.getParcelableExtra(EXTRA_INITIAL_URI)))
        until { names() == listOf("a.jpg") }
        assertEquals(str(R.string.client_access_granted), state())

        tap(R.id.copy_path_button)
        assertTrue(wa.safDirectoryPath.endsWith(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()))

        back()
        assertEquals(R.id.statuses, dest())
        until { shown() == 1 }
    }

    @Test fun onboardingReleasesTakesOnlyStatusFolderAsksBeforeLeaving() {
        D.setUp(); D.install(wa); D.grantStorage(); D.grantTree(wa)
        start()
        nav().navigate(R.id.action_to_onboard)
        until { row() != null }
        row().tap()
        press(BUTTON_POSITIVE)
        assertEquals(str(R.string.permissions_released), toast())
        assertEquals(0, grants())

        pickTree("primary:Download")
        assertEquals(0, grants())

        tap(R.id.back_button)
        press(BUTTON_NEGATIVE)
        assertEquals(R.id.onboard, dest())
        back()
        press(BUTTON_POSITIVE)
        assertEquals(R.id.statuses, dest())
    }

    fun launchable(c: WaClient) = ComponentName(c.packageName, "M").let {
        D.install(c); shadowOf(app.packageManager).run { addActivityIfNotPresent(it); addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }) }
    }
    fun opened() = shadowOf(app).nextStartedActivity.component!!.packageName

    @Test fun clientIsInstalledDefaultElseFirstInstalled() {
        val biz = WaClient.WHATSAPP_BUSINESS
        D.setUp(); launchable(biz); D.grantStorage(); D.grantTree(biz); D.statusFolder(biz)
        ClientLoader.saveClient(app, wa)
        start()
        until { result()?.code == NoStatuses }
        button().performClick()
        assertEquals(biz.packageName, opened())
        launchable(wa); button().performClick()
        assertEquals(wa.packageName, opened())
    }

    fun volume(dir: File, name: String, primary: Boolean) = StorageVolume::class.java.constructors
        .first { it.parameterCount == 14 }
        .newInstance(name, dir, dir, name, primary, !primary, primary, false, false, 0L,
            Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED) as StorageVolume

    @Test fun defaultClientAndStorageDialogsStoreChoice() {
        D.setUp(); D.install(wa)
        val sd = File(app.cacheDir, "sd")
        shadowOf(app.getSystemService(StorageManager::class.java)).run {
            addStorageVolume(volume(Environment.getExternalStorageDirectory(), "Internal", true)); addStorageVolume(volume(sd, "SD", false))
        }
        start()
        val m = menu(R.id.menu_default_client)
        var list = dialog().findViewById<RecyclerView>(R.id.recycler_view)!!
        until { list.childCount == 1 }
        list.getChildAt(0).tap()
        assertEquals("WhatsApp set as default app", toast())
        assertEquals(wa, ClientLoader.loadClient(app))
        assertTrue(list.getChildAt(0).checked())
        assertEquals("Default app: WhatsApp", "${m.findItem(R.id.menu_default_client).title}")
        list.getChildAt(0).tap()
        assertNull(ClientLoader.loadClient(app))
        dialog().dismiss(); idle()

        menu(R.id.menu_storage)
        list = dialog().findViewById(R.id.recycler_view)!!
        until { list.childCount == 2 }
        val rows = (0..1).map { list.getChildAt(it) }
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.subtitle).visibility })
        assertEquals(listOf(true, false), rows.map { it.checked() })
        rows[1].tap()
        assertEquals(sd, AppStorage(app).getSelectedVolume()!!.path)
        assertEquals(listOf(false, true), (0..1).map { list.getChildAt(it).checked() })
    }

    @Test fun skipSettingsFilterListAndAppLockGuardsMessageView() {
        D.setUp(); D.install(wa); D.grantStorage(); D.grantTree(wa)
        image("a.jpg"); image("b.jpg", 120_000)
        start()
        until { names() == listOf("a.jpg", "b.jpg") }
        list().getChildAt(1).findViewById<View>(R.id.save_button).performClick()
        until { result()!!.statuses[1].isSaved }
        ctl.pause().resume(); idle()
        image("c.jpg", -60_000)
        menu(R.id.menu_skip_viewed)
        until { names() == listOf("c.jpg") && shown() == 1 }
        menu(R.id.menu_skip_viewed); menu(R.id.menu_skip_saved)
        until { names() == listOf("c.jpg", "a.jpg") && shown() == 2 }

        menu(R.id.menu_app_lock)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, MessageCatcherService::class.java), true)
        tap(R.id.conversations)
        tap(R.id.message_view_button)
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", shadowOf(act).nextStartedActivityForResult.intent.action)
        assertEquals(R.id.conversations, dest())
    }
}
