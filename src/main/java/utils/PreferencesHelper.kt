/*
 * Reads and writes the user's settings in one private SharedPreferences file named "settings". The
 * key constants are shared by the typed getters, the blacklist editors and the extension
 * properties below. The Context and Fragment overloads and Context.prefs all open that same file,
 * so every caller sees one store. Every getter answers false or an empty set when its key was
 * never written, and writes go through apply().
 */
package utils

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment

/**
 * The user's settings: the statuses filters, the app lock, the message view and the blacklisted senders.
 */
object PreferencesHelper {

    /**
     * These strings are the names the values are saved under, so renaming one leaves values
     * already saved under the old name unread.
     */
    const val SKIP_VIEWED = "skip_viewed"
    const val SKIP_SAVED = "skip_saved"
    const val APP_LOCK = "app_lock"
    const val BLACKLISTED_SENDERS = "blacklisted_senders"
    const val MESSAGE_VIEW_ENABLED = "message_view_enabled"
    const val DEFAULT_CLIENT = "default_client"

    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Only usable while the fragment is attached, since requireContext throws otherwise.
     */
    @JvmStatic
    fun getPreferences(fragment: Fragment): SharedPreferences = getPreferences(fragment.requireContext())

    @JvmStatic
    fun isSkipViewedEnabled(preferences: SharedPreferences): Boolean = preferences.getBoolean(SKIP_VIEWED, false)

    @JvmStatic
    fun isSkipSavedEnabled(preferences: SharedPreferences): Boolean = preferences.getBoolean(SKIP_SAVED, false)

    @JvmStatic
    fun isAppLockEnabled(preferences: SharedPreferences): Boolean = preferences.getBoolean(APP_LOCK, false)

    /**
     * A missing key gives an empty set; otherwise the stored set is copied into a Kotlin set.
     */
    @JvmStatic
    fun getBlacklistedSenders(preferences: SharedPreferences): Set<String> =
        preferences.getStringSet(BLACKLISTED_SENDERS, null)?.toSet() ?: emptySet()

    @JvmStatic
    fun addBlacklistedSender(preferences: SharedPreferences, name: String) {
        // Reads the current set, adds the name and writes the whole set back; adding a name
        // already present writes an equal set.
        preferences.edit().putStringSet(BLACKLISTED_SENDERS, getBlacklistedSenders(preferences) + name).apply()
    }

    @JvmStatic
    fun removeBlacklistedSender(preferences: SharedPreferences, name: String) {
        // Removing a name that is not in the set writes the same contents back.
        preferences.edit().putStringSet(BLACKLISTED_SENDERS, getBlacklistedSenders(preferences) - name).apply()
    }
}

/**
 * Shortcut to the same "settings" file, also used for keys that are not defined in
 * PreferencesHelper.
 */
val Context.prefs: SharedPreferences
    get() = PreferencesHelper.getPreferences(this)

/** Whether the message view stores incoming messages. */
var SharedPreferences.isMessageViewEnabled: Boolean
    get() = getBoolean(PreferencesHelper.MESSAGE_VIEW_ENABLED, false)
    set(value) = edit().putBoolean(PreferencesHelper.MESSAGE_VIEW_ENABLED, value).apply()
