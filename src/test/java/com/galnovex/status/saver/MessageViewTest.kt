package com.galnovex.status.saver

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.database.StatusDatabase
import com.galnovex.status.saver.model.WaClient
import com.galnovex.status.saver.service.MessageCatcherService
import com.google.android.material.navigation.NavigationBarView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import utils.PreferencesHelper
import utils.isEnabled
import utils.prefs
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MessageViewTest {
    @After fun tearDown() = stopKoin()

    private val app get() = TestDevice.app
    private val db get() = GlobalContext.get().get<StatusDatabase>()
    private val wa = WaClient.WHATSAPP.packageName
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!c()) { assertTrue(System.currentTimeMillis() < end); idle(); Thread.sleep(20) }
        idle()
    }
    private fun rows() = db.openHelper.readableDatabase.query("SELECT sender, text, time, packageName FROM messages ORDER BY time")
        .use { c -> buildList { while (c.moveToNext()) add("${c.getString(0)}|${c.getString(1)}|${c.getLong(2)}|${c.getString(3)}") } }
    private val blacklist get() = PreferencesHelper.getBlacklistedSenders(app.prefs)

    private fun post(sender: String, text: String, time: Long, pkg: String = wa) {
        val n = Notification.Builder(app, "c").setContentTitle(sender).setContentText(text).build()
        Robolectric.buildService(MessageCatcherService::class.java).create().get()
            .onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, time))
    }

    /** Two senders and a blacklisted one, posted while the message view is on. */
    private fun input() {
        TestDevice.install(WaClient.WHATSAPP)
        app.prefs.isEnabled = true
        PreferencesHelper.addBlacklistedSender(app.prefs, "Carol")
        post("Alice", "hi", 1000); post("Bob", "yo", 2000); post("Carol", "psst", 2500)
        post("Alice", "later", 3000); post("Bob", "bye", 4000)
        waitFor { rows().size == 4 }
    }

    private fun start(access: Boolean = true): StatusesActivity {
        TestDevice.setUp()
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, MessageCatcherService::class.java), access)
        val a = Robolectric.buildActivity(StatusesActivity::class.java).setup().get()
        a.findViewById<NavigationBarView>(R.id.bottom_navigation).selectedItemId = R.id.conversations
        idle()
        return a
    }
    private fun nav(a: Activity) = (a as StatusesActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        .let { (it as NavHostFragment).navController }
    private fun at(a: Activity) = nav(a).currentDestination!!.id
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    private fun menu(a: StatusesActivity, id: Int) {
        a.onOptionsItemSelected(a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(id)); idle()
    }
    /** Visible rows top to bottom. */
    private fun list(a: Activity, id: Int, text: Int) = a.findViewById<RecyclerView>(id).let { r ->
        (0 until r.childCount).map { r.getChildAt(it) }.sortedBy { it.top }.map { it.findViewById<TextView>(text).text.toString() }
    }

    @Test fun serviceStoresClientMessagesUnlessBlacklistedForeignOrDisabled() {
        TestDevice.install(WaClient.WHATSAPP)
        post("Eve", "off", 500)
        app.prefs.isEnabled = true
        PreferencesHelper.addBlacklistedSender(app.prefs, "Carol")
        post("Alice", "hi", 1000); post("Carol", "psst", 1500); post("Dave", "other", 1700, "org.other"); post("Bob", "yo", 2000)
        waitFor { rows().size >= 2 }
        assertEquals(listOf("Alice|hi|1000|$wa", "Bob|yo|2000|$wa"), rows())
    }

    @Test fun migrationKeepsVersion1SavedStatuses() {
        val file = app.getDatabasePath("statuses.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE `saved_statuses` (`sourceUri` TEXT NOT NULL, `name` TEXT, `fileName` TEXT NOT NULL, " +
                "`type` TEXT NOT NULL, `filePath` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
            it.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            it.execSQL("INSERT INTO room_master_table VALUES(42, 'v1')")
            it.execSQL("INSERT INTO saved_statuses (sourceUri, name, fileName, type) VALUES (?, ?, ?, ?)",
                arrayOf("content://s/1", "a.jpg", "Status_1.jpg", "IMAGE"))
            it.version = 1
        }
        var saved = false
        thread { saved = db.statusDao().isSaved(Uri.parse("content://s/1"), "a.jpg") }.join()
        assertTrue(saved)
        input()
        assertEquals("Alice|hi|1000|$wa", rows().first())
    }

    @Test fun toolsTabOpensMessageTermsListBehindLockAndStore() {
        val a = start(access = false)
        click(a, R.id.news_app_button)
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("com.galnovex.news"))
        click(a, R.id.message_button)
        assertEquals(R.id.message, at(a))
        nav(a).popBackStack(); idle()
        click(a, R.id.message_view_button)
        assertEquals(R.id.message_view_terms, at(a))
        nav(a).popBackStack(); idle()
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, MessageCatcherService::class.java), true)
        app.prefs.edit().putBoolean(PreferencesHelper.APP_LOCK, true).commit()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            assertEquals(R.id.conversations, at(a))
            click(a, R.id.message_view_button)
            val prompt = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", prompt.action)
            shadowOf(a).receiveResult(prompt, result, null); idle()
        }
        assertEquals(R.id.conversation_list, at(a))
    }

    @Test fun termsListTheNumberedTermsAndOpenListenerSettings() {
        val a = start(access = false)
        click(a, R.id.message_view_button)
        val terms = a.resources.getStringArray(R.array.messageViewTerms)
        assertEquals(terms.mapIndexed { i, t -> "${i + 1}: $t" }.joinToString("\n\n"), a.findViewById<TextView>(R.id.terms_text).text.toString())
        click(a, R.id.settings_button)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", settings.action)
        assertEquals(ComponentName(app, MessageCatcherService::class.java).flattenToString(),
            settings.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"))
        assertEquals(R.id.conversations, at(a))
    }

    @Test fun conversationListShowsNewestFirstDeletesBlocksAndClears() {
        input()
        val a = start()
        click(a, R.id.message_view_button)
        assertEquals(R.id.conversation_list, at(a))
        assertEquals(listOf("Bob", "Alice"), list(a, R.id.recycler_view, R.id.conversation_sender))
        assertEquals(listOf("bye", "later"), list(a, R.id.recycler_view, R.id.conversation_last_message))
        val rv = a.findViewById<RecyclerView>(R.id.recycler_view)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.conversation_delete).performClick(); idle()
        dialog().findViewById<CheckBox>(R.id.check_box)!!.isChecked = true
        press(BUTTON_POSITIVE)
        waitFor { rows().size == 2 && "Bob" in blacklist }
        assertEquals(listOf("Alice"), list(a, R.id.recycler_view, R.id.conversation_sender))
        menu(a, R.id.menu_blacklist)
        assertEquals(setOf("Carol", "Bob"), (0 until dialog().listView.adapter.count).map { dialog().listView.adapter.getItem(it).toString() }.toSet())
        dialog().dismiss()
        menu(a, R.id.menu_clear)
        waitFor { rows().isEmpty() && a.findViewById<View>(R.id.empty_view).isShown }
    }

    @Test fun switchEnablesAtOnceAndDisablesOnlyAfterConfirmation() {
        input()
        val a = start()
        click(a, R.id.message_view_button)
        val switch = a.findViewById<CompoundButton>(R.id.switch_view)
        assertTrue(switch.isChecked)
        switch.isChecked = false; idle()
        press(BUTTON_NEGATIVE)
        assertTrue(switch.isChecked && app.prefs.isEnabled && rows().size == 4)
        switch.isChecked = false; idle()
        press(BUTTON_POSITIVE)
        waitFor { rows().isEmpty() }
        assertFalse(app.prefs.isEnabled)
        switch.isChecked = true; idle()
        assertTrue(app.prefs.isEnabled)
    }

    @Test fun detailSharesDeletesAfterAskingAndLeavesWhenEmpty() {
        input()
        val a = start()
        click(a, R.id.message_view_button)
        a.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        assertEquals(R.id.conversation_detail, at(a))
        assertEquals(listOf("hi", "later"), list(a, R.id.message_list, R.id.message_text))
        val rv = a.findViewById<RecyclerView>(R.id.message_list)
        rv.getChildAt(0).findViewById<View>(R.id.share_button).performClick(); idle()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("hi", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        repeat(2) {
            rv.getChildAt(0).findViewById<View>(R.id.delete_button).performClick(); idle()
            assertEquals(4 - it, rows().size)
            press(BUTTON_POSITIVE)
            waitFor { rows().size == 3 - it }
        }
        waitFor { at(a) == R.id.conversation_list }
    }

    @Test fun blacklistDialogUnblocksAfterAskingOrSaysEmpty() {
        input()
        val a = start()
        click(a, R.id.message_view_button)
        menu(a, R.id.menu_blacklist)
        val d = dialog()
        d.listView.performItemClick(d.listView, 0, 0); idle()
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("Carol"))
        press(BUTTON_POSITIVE)
        assertTrue(blacklist.isEmpty())
        menu(a, R.id.menu_blacklist)
        assertEquals(a.getString(R.string.noBlacklistedSenders), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
