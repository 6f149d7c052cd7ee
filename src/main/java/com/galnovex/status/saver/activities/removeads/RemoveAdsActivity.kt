/*
 * Drives the ad-removal screen. On create it binds the message and button views, then reads the
 * stored ad-free flag and switches to the done state at once if it is set. A button click starts
 * Billing.purchase, and its callback decides what the screen shows next.
 */
package com.galnovex.status.saver.activities.removeads

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import base.BaseActivity
import billing.Billing
import com.galnovex.status.saver.AppPreferences
import com.galnovex.status.saver.R

/**
 * Offers the one-time purchase that turns ads off. Only a paid answer writes KEY_AD_FREE.
 */
class RemoveAdsActivity : BaseActivity() {

    private lateinit var messageView: TextView
    private lateinit var buyButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remove_ads)
        messageView = findViewById(R.id.remove_ads_message)
        buyButton = findViewById(R.id.remove_ads_button)
        // This check runs after both views are bound, because showAdFree writes to them.
        if (AppPreferences.getInstance(this).getBoolean("KEY_AD_FREE")) showAdFree()
        buyButton.setOnClickListener {
            Billing.purchase { paid ->
                if (paid) {
                    AppPreferences.getInstance(this).putBoolean("KEY_AD_FREE", true)
                    showAdFree()
                } else {
                    // When paid is false, the flag stays as it was and the button stays visible
                    // for another try.
                    messageView.setText(R.string.remove_ads_not_paid)
                }
            }
        }
    }

    private fun showAdFree() {
        messageView.setText(R.string.remove_ads_done)
        buyButton.visibility = View.GONE
    }
}
