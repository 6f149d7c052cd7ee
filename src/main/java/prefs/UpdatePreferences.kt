/*
 * Gets the app's shared preferences through a fragment and stores when the update dialog was last
 * shown; apply writes asynchronously.
 */
package prefs

import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import com.galnovex.status.saver.AppPreferences

fun appPreferences(fragment: Fragment): SharedPreferences =
    AppPreferences.getInstance(fragment.requireContext()).preferences

fun SharedPreferences.setLastUpdateDialogShownAt(time: Long) {
    edit().putLong("KEY_LAST_UPDATE_DIALOG_SHOWN_AT", time).apply()
}
