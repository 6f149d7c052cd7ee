package com.galnovex.status.saver

import android.app.*
import android.content.*
import android.content.DialogInterface.*
import android.net.Uri
import android.os.*
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.database.StatusDatabase
import com.galnovex.status.saver.model.WaClient
import com.galnovex.status.saver.service.MessageCatcherService
import com.google.android.material.navigation.NavigationBarView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import utils.*
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MessageViewTest {
    @After fun tearDown() = stopKoin()

    private val app get() = TestDevice.app
    private val db get() = GlobalContext.get().get<StatusDatabase>()
    private val wa = WaClient.WHATSAPP.packageName
    private val listener get() = ComponentName(app, MessageCatcherService::class.java)
    private val blacklist get() = PreferencesHelper.getBlacklistedSenders(app.prefs)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(c: () -> Boolean) { var n = 250; while (!c()) { assertTrue(n-- > 0); idle(); Thread.sleep(20) } }
    private fun rows() = db.openHelper.readableDatabase.query("SELECT * FROM messages ORDER BY time").use { c ->
        buildList { while (c.moveToNext()) add((1..4).joinToString("|") { c.getString(it) }) }
    }
    private fun post(from: String, text: String, time: Long, pkg: String = wa) {
        val n = Notification.Builder(app, "c").setContentTitle(from).setContentText(text).build()
        Robolectric.buildService(MessageCatcherService::class.java).create().get()
            .onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, time))
    }
    private fun grant(access: Boolean) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationListenerAccessGranted(listener, access)

    /** Two senders, a blacklisted one, another app's, one while disabled. */
    private fun input() {
        TestDevice.install(WaClient.WHATSAPP)
        post("Eve", "off", 500)
        app.prefs.isEnabled = true
        PreferencesHelper.addBlacklistedSender(app.prefs, "Carol")
        post("Alice", "hi", 1000); post("Bob", "yo", 2000); post("Carol", "psst", 2500); post("Zed", "x", 2700, "org.other")
        post("Alice", "later", 3000); post("Bob", "bye", 4000)
        waitFor { rows().size >= 4 }
    }

    /** The tools tab, or what its message view button opens. */
    private lateinit var a: StatusesActivity
    private fun start(access: Boolean = true, open: Boolean = access) {
        TestDevice.setUp()
        grant(access)
        a = Robolectric.buildActivity(StatusesActivity::class.java).setup().get()
        a.findViewById<NavigationBarView>(R.id.bottom_navigation).selectedItemId = R.id.conversations
        idle()
        if (open) click(R.id.message_view_button)
    }
    private fun at() = a.findNavController(R.id.nav_host_fragment).currentDestination!!.id
    private fun back() { a.onBackPressedDispatcher.onBackPressed(); idle() }
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun menu(id: Int) { assertTrue(a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)); idle() }
    private fun row(i: Int) = a.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(i)
    private fun texts(text: Int, id: Int = R.id.recycler_view) = a.findViewById<RecyclerView>(id).let { r ->
        (0 until r.childCount).map { r.getChildAt(it) }.sortedBy { it.top }.map { it.findViewById<TextView>(text).text.toString() }
    }

    @Test fun serviceStoresClientMessagesOnly() {
        input()
        assertEquals(listOf("Alice|hi|1000", "Bob|yo|2000", "Alice|later|3000", "Bob|bye|4000").map { "$it|$wa" }, rows())
    }

    @Test fun migrationKeepsVersion1SavedStatuses() {
        app.openOrCreateDatabase("statuses.db", 0, null).use {
            it.execSQL("CREATE TABLE saved_statuses (sourceUri TEXT NOT NULL, name TEXT, fileName TEXT NOT NULL, " +
                "type TEXT NOT NULL, filePath TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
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
    }

    @Test fun toolsTabOpensMessageTermsListBehindLockAndStore() {
        start(false)
        click(R.id.news_app_button)
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("com.galnovex.news"))
        click(R.id.message_button)
        assertEquals(R.id.message, at())
        back()
        click(R.id.message_view_button)
        assertEquals(R.id.message_view_terms, at())
        back()
        grant(true)
        app.prefs.edit().putBoolean("app_lock", true).commit()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            assertEquals(R.id.conversations, at())
            click(R.id.message_view_button)
            val prompt = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", prompt.action)
            shadowOf(a).receiveResult(prompt, result, null); idle()
        }
        assertEquals(R.id.conversation_list, at())
    }

    @Test fun termsListNumberedTermsAndOpenListenerSettings() {
        start(false, true)
        val terms = a.resources.getStringArray(R.array.messageViewTerms).mapIndexed { i, t -> "${i + 1}: $t" }
        assertEquals(terms.joinToString("\n\n"), a.findViewById<TextView>(R.id.terms_text).text.toString())
        click(R.id.settings_button)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", settings.action)
        assertEquals(listener.flattenToString(), settings.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"))
        assertEquals(R.id.conversations, at())
    }

    @Test fun conversationListNewestFirstDeleteBlockClearAndSwitch() {
        input()
        start()
        assertEquals(listOf("Bob", "Alice"), texts(R.id.conversation_sender))
        assertEquals(listOf("bye", "later"), texts(R.id.conversation_last_message))
        row(1).findViewById<View>(R.id.conversation_delete).performClick(); idle()
        dialog().findViewById<CheckBox>(R.id.check_box)!!.isChecked = true
        press(BUTTON_POSITIVE)
        waitFor { rows().size == 2 && "Bob" in blacklist }
        menu(R.id.menu_blacklist)
        val items = dialog().listView.adapter
        assertEquals(setOf("Carol", "Bob"), setOf(items.getItem(0), items.getItem(1)))
        dialog().dismiss()
        menu(R.id.menu_clear)
        waitFor { rows().isEmpty() && a.findViewById<View>(R.id.empty_view).isShown }
        post("Dan", "new", 5000)
        waitFor { texts(R.id.conversation_sender) == listOf("Dan") }
        val switch = a.findViewById<CompoundButton>(R.id.switch_view)
        switch.isChecked = false; idle()
        press(BUTTON_NEGATIVE)
        assertTrue(switch.isChecked && app.prefs.isEnabled && rows().size == 1)
        switch.isChecked = false; idle()
        press(BUTTON_POSITIVE)
        waitFor { rows().isEmpty() }
        assertFalse(app.prefs.isEnabled)
        switch.isChecked = true; idle()
        assertTrue(app.prefs.isEnabled)
    }

    @Test fun detailSharesDeletesAfterAskingAndLeavesWhenEmpty() {
        input()
        start()
        row(0).performClick(); idle()
        assertEquals(R.id.conversation_detail, at())
        assertEquals(listOf("hi", "later"), texts(R.id.message_text, R.id.message_list))
        click(R.id.share_button)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("hi", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        repeat(2) {
            waitFor { texts(R.id.message_text, R.id.message_list).size == 2 - it }
            click(R.id.delete_button)
            assertEquals(4 - it, rows().size)
            press(BUTTON_POSITIVE)
            waitFor { rows().size == 3 - it }
        }
        waitFor { at() == R.id.conversation_list }
    }

    @Test fun blacklistDialogUnblocksAfterAskingOrSaysEmpty() {
        input()
        start()
        menu(R.id.menu_blacklist)
        dialog().listView.let { it.performItemClick(it, 0, 0) }; idle()
        assertTrue(message().contains("Carol"))
        press(BUTTON_POSITIVE)
        assertTrue(blacklist.isEmpty())
        menu(R.id.menu_blacklist)
        assertEquals(a.getString(R.string.noBlacklistedSenders), message())
    }
}
