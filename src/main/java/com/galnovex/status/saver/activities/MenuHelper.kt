/*
 * Wires the settings entries of an already inflated menu to preferences and dialogs. Each item is
 * looked up with findItem, so a menu that lacks one simply skips it. The three checkable items
 * share one loop that reads, flips and stores a boolean preference.
 */
package com.galnovex.status.saver.activities

import android.view.Menu
import androidx.fragment.app.FragmentActivity
import com.galnovex.status.saver.R
import com.galnovex.status.saver.preferences.DefaultClientPreferenceDialog
import com.galnovex.status.saver.preferences.StoragePreferenceDialog
import util.EventBus
import utils.ClientLoader
import utils.PreferencesHelper
import utils.prefs

/**
 * Binds the settings items of the main menu: default client, storage, and the checkable filters and lock.
 */
object MenuHelper {

    fun setupMenu(menu: Menu, activity: FragmentActivity) {
        val prefs = activity.prefs
        menu.findItem(R.id.menu_default_client)?.apply {
            // The title names the stored default client, or shows the none text when no client is
            // loaded.
            val client = ClientLoader.loadClient(activity)
            title = activity.getString(
                R.string.default_client_title,
                client?.displayName ?: activity.getString(R.string.default_client_none)
            )
            setOnMenuItemClickListener {
                DefaultClientPreferenceDialog().show(activity.supportFragmentManager, "default_client")
                true
            }
        }
        // Opening the dialog is all this does; the choice is made and stored inside the dialog.
        menu.findItem(R.id.menu_storage)?.setOnMenuItemClickListener {
            StoragePreferenceDialog().show(activity.supportFragmentManager, "storage")
            true
        }
        mapOf(
            R.id.menu_skip_viewed to PreferencesHelper.SKIP_VIEWED,
            R.id.menu_skip_saved to PreferencesHelper.SKIP_SAVED,
            R.id.menu_app_lock to PreferencesHelper.APP_LOCK
        ).forEach { (id, key) ->
            menu.findItem(id)?.apply {
                // The check mark starts from the stored value, which is false when the key was
                // never written.
                isChecked = prefs.getBoolean(key, false)
                setOnMenuItemClickListener { item ->
                    item.isChecked = !item.isChecked
                    // apply updates the in-memory value at once and writes it to disk in the
                    // background. For example, a checked skip-saved item becomes unchecked and
                    // false is stored.
                    prefs.edit().putBoolean(key, item.isChecked).apply()
                    // The filters change which statuses are listed; the pages reload on this event.
                    if (key != PreferencesHelper.APP_LOCK) EventBus.postStatusesChanged(true)
                    true
                }
            }
        }
    }
}
