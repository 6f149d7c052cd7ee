package com.galnovex.status.saver.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.galnovex.status.saver.database.MessageEntity
import com.galnovex.status.saver.database.StatusDatabase
import org.koin.android.ext.android.get
import utils.ClientLoader
import utils.PreferencesHelper
import utils.isMessageViewEnabled
import utils.prefs

/**
 * Stores the messages that installed clients post as notifications while the message view is on.
 */
class MessageCatcherService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!prefs.isMessageViewEnabled) return
        if (ClientLoader.getInstalledClients(this).none { it.packageName == sbn.packageName }) return
        // A group's summary only counts its messages, which arrive as notifications of their own.
        if (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val extras = sbn.notification.extras
        val sender = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
        if (sender in PreferencesHelper.getBlacklistedSenders(prefs)) return
        val database = get<StatusDatabase>()
        val message = MessageEntity(sender = sender, text = text, time = sbn.postTime, packageName = sbn.packageName)
        // Room's query executor keeps the write off the main thread.
        database.queryExecutor.execute { database.messageDao().insert(message) }
    }
}
