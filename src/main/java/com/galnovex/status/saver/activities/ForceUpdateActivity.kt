/*
 * Shows a blocking update screen. The message comes from the stored KEY_APP_META_FORCE_UPDATE_MSG
 * preference, and the button opens the app's store listing.
 */
package com.galnovex.status.saver.activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import base.BaseActivity
import com.galnovex.status.saver.AppPreferences
import com.galnovex.status.saver.R
import com.galnovex.status.saver.extensions.openAppInPlayStore

/**
 * Shown when the installed version is below the minimum the update server asks for.
 */
class ForceUpdateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)
        findViewById<TextView>(R.id.force_update_message).text =
            AppPreferences.getInstance(this).getString("KEY_APP_META_FORCE_UPDATE_MSG")
        findViewById<Button>(R.id.force_update_button).setOnClickListener {
            // packageName is this app's own package, so the store opens at its own listing.
            openAppInPlayStore(packageName)
        }
    }
}
