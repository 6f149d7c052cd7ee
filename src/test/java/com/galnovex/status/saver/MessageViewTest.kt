/*
 * Exercises the message view feature end to end under Robolectric. Notifications are fed straight
 * into a MessageCatcherService built by Robolectric, and the stored rows are read back from the
 * messages table with SQL. The conversations tab, its switch, lists, dialogs and menu are driven
 * by taps, while the blacklist lives in preferences and is read back through PreferencesHelper.
 * Because storage and list updates run asynchronously, tests use TestDevice.waitFor before
 * asserting. Other tests cover the app lock prompt, the terms screen shown without listener
 * access, and opening a version 1 database through StatusDatabase.
 */
package com.galnovex.status.saver

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.navigation.findNavController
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import utils.PreferencesHelper
import utils.isMessageViewEnabled
import utils.prefs
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MessageViewTest {
    @After fun tearDown() = stopKoin()

    /**
     * These are getters so that each use reads the current Koin context, activity and preferences,
     * which exist only once a test has set them up.
     */
    private val app get() = TestDevice.app
    private val whatsApp = WaClient.WHATSAPP.packageName
    private val listener get() = ComponentName(app, MessageCatcherService::class.java)
    private val database get() = GlobalContext.get().get<StatusDatabase>()
    private val blacklist get() = PreferencesHelper.getBlacklistedSenders(app.prefs)
    /**
     * The service is built and created on the first post. JUnit makes a new instance of this class
     * for each test, so each test gets its own service.
     */
    private val service by lazy { Robolectric.buildService(MessageCatcherService::class.java).create().get() }
    private lateinit var controller: ActivityController<StatusesActivity>
    private val activity get() = controller.get()
    private val switch get() = activity.findViewById<CompoundButton>(R.id.switch_view)
    private val emptyView get() = activity.findViewById<View>(R.id.empty_view)

    /** Oldest first, as "sender|text|time|package". */
    private fun storedMessages() = database.openHelper.readableDatabase
        .query("SELECT * FROM messages ORDER BY time")
        .use { cursor -> buildList { while (cursor.moveToNext()) add((1..4).joinToString("|") { cursor.getString(it) }) } }

    /**
     * summary marks the notification as the summary of the group chats. Sender becomes the title
     * and text becomes the content.
     */
    private fun post(sender: String, text: String, time: Long, packageName: String = whatsApp, summary: Boolean = false) {
        val notification = Notification.Builder(app, "messages").setContentTitle(sender).setContentText(text)
            .setGroup("chats").setGroupSummary(summary).build()
        // packageName is used as both the package and the op package, with id 1, no tag, and time
        // as the post time. The notification is then handed to the service directly rather than
        // through the system.
        val posted = StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, time)
        service.onNotificationPosted(posted)
    }

    /** Alice's and Bob's messages, kept with the message view on. */
    private fun storeConversations() {
        TestDevice.install(WaClient.WHATSAPP)
        app.prefs.isMessageViewEnabled = true
        post("Alice", "hi", 1000)
        post("Bob", "yo", 2000)
        post("Alice", "later", 3000)
        post("Bob", "bye", 4000)
        // Rows are written asynchronously, so all four posts are awaited before any screen opens.
        TestDevice.waitFor { storedMessages().size == 4 }
    }

    private fun openTools(listenerAllowed: Boolean = true) {
        TestDevice.setUp()
        // Listener access decides what the message view button opens: the conversation list when
        // granted, and the terms screen when not.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationListenerAccessGranted(listener, listenerAllowed)
        controller = TestDevice.launch()
        activity.findViewById<NavigationBarView>(R.id.bottom_navigation).selectedItemId = R.id.conversations
        TestDevice.idle()
    }

    private fun openConversationList() {
        openTools()
        click(R.id.message_view_button)
        // Either the empty view or a row counts as loaded, because tests open the list both with
        // and without stored messages.
        TestDevice.waitFor { emptyView.isShown || shownRows(R.id.recycler_view).isNotEmpty() }
    }

    private fun destination() = activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id

    private fun click(viewId: Int) {
        activity.findViewById<View>(viewId).performClick()
        TestDevice.idle()
    }

    private fun chooseMenuItem(itemId: Int) {
        // performIdentifierAction returns false when the item is missing or not performed, so the
        // assert also checks that the menu item exists.
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(itemId, 0))
        TestDevice.idle()
    }

    /**
     * Casts to the AndroidX AlertDialog; any other kind of latest dialog fails the cast.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogMessage() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun press(button: Int) {
        latestDialog().getButton(button).performClick()
        TestDevice.idle()
    }

    /** The rows of the list wholly on screen, top to bottom. */
    private fun shownRows(listId: Int) = activity.findViewById<RecyclerView>(listId).let { list ->
        list.children.filter { it.top >= 0 && it.bottom <= list.height }.sortedBy { it.top }.toList()
    }

    private fun shownTexts(listId: Int, textId: Int) = shownRows(listId).map { it.findViewById<TextView>(textId).text.toString() }

    private fun shownSenders() = shownTexts(R.id.recycler_view, R.id.conversation_sender)

    /** Taps [viewId] (or the row) in the row of [listId] showing [text]. */
    private fun tapRow(listId: Int, textId: Int, text: String, viewId: Int? = null) {
        // first throws if no wholly shown row holds text, which fails the test.
        val row = shownRows(listId).first { it.findViewById<TextView>(textId).text.toString() == text }
        (viewId?.let { row.findViewById<View>(it) } ?: row).performClick()
        TestDevice.idle()
    }

    private fun text(viewId: Int) = activity.findViewById<TextView>(viewId).text.toString()

    private fun returnFromBackground() {
        // Takes the activity through pause, stop, restart and resume, as when the user leaves the
        // app and comes back to it.
        controller.pause().stop().restart().resume()
        TestDevice.idle()
    }

    @Test fun keepClientNotificationsAsMessages() {
        TestDevice.install(WaClient.WHATSAPP)
        openConversationList()
        // Tapping the switch turns the feature on, so the posts that follow are kept.
        click(R.id.switch_view)
        post("Alice", "hi", 1000)
        post("Bob", "yo", 2000)
        TestDevice.waitFor { shownSenders() == listOf("Alice", "Bob") }
        // Each row reads as sender, text, time and package. The time column comes back as its
        // number in text, so the first time reads 1000.
        assertEquals(listOf("Alice|hi|1000|$whatsApp", "Bob|yo|2000|$whatsApp"), storedMessages())
    }

    @Test fun toolsTabOpensMessageMessageViewBehindTheAppLockAndNewsApp() {
        openTools()
        click(R.id.news_app_button)
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("com.galnovex.news"))
        click(R.id.message_button)
        assertEquals(R.id.message, destination())
        activity.onBackPressedDispatcher.onBackPressed()
        TestDevice.idle()
        // commit writes the lock flag at once, before the next tap reads it.
        app.prefs.edit().putBoolean(PreferencesHelper.APP_LOCK, true).commit()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // On the first pass, a cancelled prompt must leave the user on the tools tab, which the
        // second pass checks on its first line. The second pass then accepts the prompt and opens
        // the list.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            assertEquals(R.id.conversations, destination())
            click(R.id.message_view_button)
            val prompt = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", prompt.action)
            shadowOf(activity).receiveResult(prompt, result, null)
            TestDevice.idle()
        }
        // Returning from the background keeps the list open after it was unlocked.
        returnFromBackground()
        assertEquals(R.id.conversation_list, destination())
        // With all-files access withdrawn, the next return leaves the list for the tools tab.
        TestDevice.allowAllFilesAccess(false)
        returnFromBackground()
        assertEquals(R.id.conversations, destination())
    }

    @Test fun messageViewTermsAndListenerSettings() {
        openTools(listenerAllowed = false)
        click(R.id.message_view_button)
        assertEquals(R.id.message_view_terms, destination())
        // Terms are numbered from 1 and separated by an empty line. Two terms therefore read "1:
        // first", an empty line, then "2: second".
        val terms = activity.resources.getStringArray(R.array.messageViewTerms).mapIndexed { index, term -> "${index + 1}: $term" }
        assertEquals(terms.joinToString("\n\n"), text(R.id.terms_text))
        click(R.id.settings_button)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", settings.action)
        // The settings intent names this app's listener in flattened form, and the app itself goes
        // back to the tools tab.
        assertEquals(listener.flattenToString(), settings.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"))
        assertEquals(R.id.conversations, destination())
    }

    @Test fun conversationListDeleteBlockAndClear() {
        // Carol is blocked before any message arrives, so blocking Bob later must add to the set
        // rather than replace it.
        PreferencesHelper.addBlacklistedSender(app.prefs, "Carol")
        storeConversations()
        openConversationList()
        // Each conversation shows its latest message: later, at 3000, for Alice, and bye, at 4000,
        // for Bob. Alice's row comes first.
        assertEquals(listOf("later", "bye"), shownTexts(R.id.recycler_view, R.id.conversation_last_message))
        tapRow(R.id.recycler_view, R.id.conversation_sender, "Bob", R.id.conversation_delete)
        // Ticking the box also blocks Bob. Confirming then removes his two messages and leaves
        // Alice's two.
        latestDialog().findViewById<CompoundButton>(R.id.check_box)!!.isChecked = true
        press(DialogInterface.BUTTON_POSITIVE)
        TestDevice.waitFor { shownSenders() == listOf("Alice") }
        assertEquals(2, storedMessages().size)
        assertEquals(setOf("Carol", "Bob"), blacklist)
        // Clear empties both the table and the list.
        chooseMenuItem(R.id.menu_clear)
        TestDevice.waitFor { storedMessages().isEmpty() && emptyView.isShown }
    }

    @Test fun conversationDetailShareAndDelete() {
        storeConversations()
        openConversationList()
        tapRow(R.id.recycler_view, R.id.conversation_sender, "Alice")
        assertEquals(R.id.conversation_detail, destination())
        // The detail lists only Alice's messages, oldest first.
        assertEquals(listOf("hi", "later"), shownTexts(R.id.message_list, R.id.message_text))
        tapRow(R.id.message_list, R.id.message_text, "hi", R.id.share_button)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text is the message.
        assertEquals("hi", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        tapRow(R.id.message_list, R.id.message_text, "hi", R.id.delete_button)
        // Delete asks first, so nothing is removed before the confirmation.
        assertEquals(4, storedMessages().size)
        press(DialogInterface.BUTTON_POSITIVE)
        TestDevice.waitFor { shownTexts(R.id.message_list, R.id.message_text) == listOf("later") }
        tapRow(R.id.message_list, R.id.message_text, "later", R.id.delete_button)
        press(DialogInterface.BUTTON_POSITIVE)
        // Deleting the conversation's last message returns to the list.
        TestDevice.waitFor { destination() == R.id.conversation_list }
    }

    @Test fun blockedSendersListAndUnblock() {
        PreferencesHelper.addBlacklistedSender(app.prefs, "Carol")
        openConversationList()
        chooseMenuItem(R.id.menu_blacklist)
        val senders = latestDialog().listView
        assertEquals("Carol", senders.getItemAtPosition(0))
        // Tapping a sender asks whether to unblock them, and the question names the sender.
        senders.performItemClick(senders, 0, 0)
        TestDevice.idle()
        assertTrue(dialogMessage().contains("Carol"))
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(blacklist.isEmpty())
        chooseMenuItem(R.id.menu_blacklist)
        // With the blacklist empty, the dialog shows a message instead of names.
        assertEquals(activity.getString(R.string.noBlacklistedSenders), dialogMessage())
    }

    @Test fun serviceKeepsOnlyClientMessagesWhileOn() {
        TestDevice.install(WaClient.WHATSAPP)
        // This message is posted while the feature is off, so it is not kept.
        post("Eve", "off", 500)
        app.prefs.isMessageViewEnabled = true
        PreferencesHelper.addBlacklistedSender(app.prefs, "Carol")
        post("Alice", "hi", 1000)
        // Of the posts that follow, Carol is blocked, Zed comes from another package, and the
        // WhatsApp post is a group summary. Only Alice and Bob are kept.
        post("Carol", "psst", 1200)
        post("Zed", "x", 1400, "org.other")
        post("WhatsApp", "2 messages from 2 chats", 1600, summary = true)
        post("Bob", "yo", 2000)
        // The test waits for at least two rows, then compares the whole table, showing that none
        // of the other four was stored.
        TestDevice.waitFor { storedMessages().size >= 2 }
        assertEquals(listOf("Alice|hi|1000|$whatsApp", "Bob|yo|2000|$whatsApp"), storedMessages())
        openConversationList()
        assertEquals(listOf("Alice", "Bob"), shownSenders())
    }

    @Test fun migrationKeepsVersion1SavedStatuses() {
        // Builds a version 1 file by hand: the saved_statuses table, Room's bookkeeping table with
        // an identity row, one saved status, and user_version 1. Opening StatusDatabase then has
        // to migrate this file.
        app.openOrCreateDatabase("statuses.db", 0, null).use { version1 ->
            version1.execSQL("CREATE TABLE saved_statuses (sourceUri TEXT NOT NULL, name TEXT, fileName TEXT NOT NULL, " +
                "type TEXT NOT NULL, filePath TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
            version1.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            version1.execSQL("INSERT INTO room_master_table VALUES(42, 'v1')")
            version1.execSQL("INSERT INTO saved_statuses (sourceUri, name, fileName, type) VALUES (?, ?, ?, ?)",
                arrayOf("content://s/1", "a.jpg", "Status_1.jpg", "IMAGE"))
            version1.version = 1
        }
        var saved = false
        // Room rejects queries on the main thread, so the check runs on its own thread. join makes
        // saved visible to the assert.
        thread { saved = database.statusDao().isSaved(Uri.parse("content://s/1"), "a.jpg") }.join()
        assertTrue(saved)
    }

    @Test fun listOpensAtTheNewestConversation() {
        TestDevice.install(WaClient.WHATSAPP)
        app.prefs.isMessageViewEnabled = true
        // Twenty-five senders, posted at 1000 to 25000 ms, are too many to show at once.
        for (number in 1..25) post("Sender $number", "message $number", number * 1000L)
        TestDevice.waitFor { storedMessages().size == 25 }
        openConversationList()
        val shown = shownSenders()
        // The list opens scrolled to its end: the newest sender is the last wholly shown row, and
        // the oldest is off screen.
        assertEquals("Sender 25", shown.last())
        assertFalse("Sender 1" in shown)
    }

    @Test fun switchOffAsksAndClearsOnConfirm() {
        storeConversations()
        openConversationList()
        click(R.id.switch_view)
        // Cancelling keeps the feature on and all four messages stored.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(switch.isChecked)
        assertTrue(app.prefs.isMessageViewEnabled)
        assertEquals(4, storedMessages().size)
        click(R.id.switch_view)
        press(DialogInterface.BUTTON_POSITIVE)
        TestDevice.waitFor { storedMessages().isEmpty() && emptyView.isShown }
        assertFalse(app.prefs.isMessageViewEnabled)
        assertFalse(switch.isChecked)
        // With the feature off, the empty view's main button offers to turn it on.
        assertEquals(activity.getString(R.string.enable_feature), text(R.id.primary_button))
    }

    @Test fun emptyViewButtonsTurnOnAndClearAll() {
        TestDevice.install(WaClient.WHATSAPP)
        openConversationList()
        click(R.id.primary_button)
        assertTrue(app.prefs.isMessageViewEnabled)
        assertTrue(switch.isChecked)
        // Clear all, tapped as a message arrives, removes it.
        post("Dan", "new", 5000)
        // Polls up to 250 times at 20 ms, about 5 s in all, for the row without failing. The next
        // assert reports a miss.
        repeat(250) { if (storedMessages().isEmpty()) Thread.sleep(20) }
        assertEquals(listOf("Dan|new|5000|$whatsApp"), storedMessages())
        // The list has not shown Dan's message yet, so the empty view and its clear button are
        // still up.
        assertTrue(emptyView.isShown)
        click(R.id.secondary_button)
        TestDevice.waitFor { storedMessages().isEmpty() }
    }
}
