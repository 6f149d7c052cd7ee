package com.galnovex.status.saver.activities

import android.app.Activity
import android.view.Menu
import com.galnovex.status.saver.R
import com.galnovex.status.saver.extensions.openAppInPlayStore

/**
 * Adds the "Update" item, which opens this app's store page.
 */
fun addUpdateMenuItem(menu: Menu, activity: Activity) {
    menu.add(Menu.NONE, R.id.menu_update, Menu.NONE, R.string.menu_update_title)
        .setOnMenuItemClickListener {
            activity.openAppInPlayStore(activity.packageName)
            true
        }
}
