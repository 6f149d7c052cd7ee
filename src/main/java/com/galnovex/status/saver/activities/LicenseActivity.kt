/*
 * Reads the licence text resource in full and shows it in one TextView.
 */
package com.galnovex.status.saver.activities

import android.os.Bundle
import android.widget.TextView
import base.BaseActivity
import com.galnovex.status.saver.R

/**
 * Lists the libraries the app uses with their licences (res/raw/licenses.txt).
 */
class LicenseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)
        findViewById<TextView>(R.id.license_text).text =
            resources.openRawResource(R.raw.licenses).bufferedReader().use { it.readText() }
    }
}
