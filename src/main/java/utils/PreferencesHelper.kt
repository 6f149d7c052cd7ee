package utils

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment

/**
 * The user's settings: the statuses filters, the app lock, the message view and the blacklisted senders.
 */
object PreferencesHelper {

    const val SKIP_VIEWED = "skip_viewed"
    const val SKIP_SAVED = "skip_saved"
    const val APP_LOCK = "app_lock"
    const val BLACKLISTED_SENDERS = "blacklisted_senders"
    const val MESSAGE_VIEW_ENABLED = "message_view_enabled"
    const val DEFAULT_CLIENT = "default_client"

    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    @JvmStatic
    fun getPreferences(fragment: Fragment): SharedPreferences = getPreferences(fragment.requireContext())

    @JvmStatic
    fun isSkipViewedEnabled(p: SharedPreferences): Boolean = p.getBoolean(SKIP_VIEWED, false)

    @JvmStatic
    fun isSkipSavedEnabled(p: SharedPreferences): Boolean = p.getBoolean(SKIP_SAVED, false)

    @JvmStatic
    fun isAppLockEnabled(p: SharedPreferences): Boolean = p.getBoolean(APP_LOCK, false)

    @JvmStatic
    fun getBlacklistedSenders(p: SharedPreferences): Set<String> =
        p.getStringSet(BLACKLISTED_SENDERS, null)?.toSet() ?: emptySet()

    @JvmStatic
    fun addBlacklistedSender(p: SharedPreferences, name: String) {
        p.edit().putStringSet(BLACKLISTED_SENDERS, getBlacklistedSenders(p) + name).apply()
    }

    @JvmStatic
    fun removeBlacklistedSender(p: SharedPreferences, name: String) {
        p.edit().putStringSet(BLACKLISTED_SENDERS, getBlacklistedSenders(p) - name).apply()
    }
}

val Context.prefs: SharedPreferences
    get() = PreferencesHelper.getPreferences(this)

/** Whether the message view stores incoming messages. */
var SharedPreferences.isEnabled: Boolean
    get() = getBoolean(PreferencesHelper.MESSAGE_VIEW_ENABLED, false)
    set(value) = edit().putBoolean(PreferencesHelper.MESSAGE_VIEW_ENABLED, value).apply()
