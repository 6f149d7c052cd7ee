package com.galnovex.status.saver.activities

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import base.BaseActivity
import com.galnovex.status.saver.AppPreferences
import com.galnovex.status.saver.R
import com.galnovex.status.saver.StatusSaverApp
import com.galnovex.status.saver.WhatSaveViewModel
import com.galnovex.status.saver.activities.removeads.RemoveAdsActivity
import com.galnovex.status.saver.dialogs.AboutDialog
import com.galnovex.status.saver.dialogs.UpdateDialog
import com.galnovex.status.saver.extensions.getNavHostPrimaryFragment
import com.galnovex.status.saver.extensions.findFragmentById
import com.galnovex.status.saver.fragments.base.AbsStatusesFragment
import com.galnovex.status.saver.update.AppUpdateInfo
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.color.MaterialColors
import com.google.android.material.navigation.NavigationBarView
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import util.hide
import util.show
import util.surfaceColor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * StatusesActivity
 *
 * The main screen of the app.
 *
 * Responsibilities:
 * - Hosts the main Navigation Component (NavController + NavHostFragment)
 *   together with the bottom navigation bar
 * - Manages the ads flow:
 *     - Banner ad
 *     - Interstitial ad once the screen has been touched 10 times
 *     - Consent via UMP (User Messaging Platform)
 * - Stores app update info and opens the force update screen when needed
 * - Shows in-app review after a day of use or a few launches
 * - Applies animations and UI updates (navigation bar color, padding)
 */
open class StatusesActivity : BaseActivity(),
    NavigationBarView.OnItemReselectedListener,
    NavController.OnDestinationChangedListener {

    /*──────────────── UI References ────────────────*/
    private lateinit var navigationView: NavigationBarView   // Bottom navigation
    private lateinit var contentView: FrameLayout            // Main fragment container

    /*──────────────── Update / Navigation Helpers ────────────────*/
    private var updateInfo: AppUpdateInfo? = null            // Update metadata
    private var defaultNavigationBarColor: Int = 0           // Default navigation bar color
    private var colorAnimator: ValueAnimator? = null         // Animates the system navigation bar color

    /*──────────────── Ads Handling ────────────────*/
    private lateinit var consentInformation: ConsentInformation
    private var interstitialAd: InterstitialAd? = null
    private var touchCount: Int = 0     // How many touches since last interstitial

    /*──────────────── View Model & Lifecycle ────────────────*/
    private val tag = "StatusesActivity"
    private val viewModel: WhatSaveViewModel by viewModel()
    private var isResumed: Boolean = true

    /*──────────────── Navigation Bar Animation ────────────────*/
    /**
     * Smoothly animates navigation bar color.
     */
    private fun animateNavigationBarColor(color: Int) {
        // Any running animator is cancelled first so two never write the color at once. The new
        // one starts from the current window color, so an interrupted fade continues from where it
        // stopped.
        colorAnimator?.cancel()
        colorAnimator = ValueAnimator.ofArgb(window.navigationBarColor, color).apply {
            duration = 350L
            interpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
            addUpdateListener { animation -> setNavigationBarColor(animation.animatedValue as Int) }
            start()
        }
    }

    /*──────────────── App Review ────────────────*/
    /**
     * Launches in-app review flow from Google Play.
     */
    private fun requestInAppReview() {
        val manager = ReviewManagerFactory.create(this)
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                manager.launchReviewFlow(this, task.result).addOnCompleteListener {
                    // Review flow finished
                }
            }
        }
    }

    /**
     * Shows/hides bottom navigation bar depending on current screen.
     */
    private fun setNavigationBarHidden(hidden: Boolean) {
        if (hidden) {
            navigationView.hide()
            animateNavigationBarColor(surfaceColor())
        } else {
            navigationView.show()
            animateNavigationBarColor(defaultNavigationBarColor)
        }
        // Bottom padding keeps content clear of the bottom bar while it shows. It is 0 when
        // hidden, so content fills that space.
        contentView.setPadding(
            contentView.paddingLeft,
            contentView.paddingTop,
            contentView.paddingRight,
            if (hidden) 0 else resources.getDimensionPixelSize(R.dimen.bottom_navigation_height)
        )
    }

    /*──────────────── Ads ────────────────*/
    private fun loadBannerAd() {
        val isNotAdFree = !AppPreferences.getInstance(this).getBoolean("KEY_AD_FREE")
        if (isNotAdFree && consentInformation.canRequestAds()) {
            val firstOpen = AppPreferences.getInstance(this).getLong("first_open_timestamp", 0L)
            if (firstOpen != 0L) {
                // Whole days since first open, truncated. For example, 2.9 days (250,560,000 ms)
                // gives 2, so banners wait until 3 full days have passed.
                val daysSinceFirstOpen = (System.currentTimeMillis() - firstOpen) / DateUtils.DAY_IN_MILLIS
                if (daysSinceFirstOpen >= 3L) {
                    val adView = findViewById<AdView>(R.id.ad_view)
                    val adRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                    return
                }
            }
        }
        // This is reached on every path that does not load a banner: ad-free, no consent, no
        // recorded first open, or under three days.
        findViewById<AdView>(R.id.ad_view).visibility = View.GONE
    }

    private fun loadInterstitialAd() {
        val isNotAdFree = !AppPreferences.getInstance(this).getBoolean("KEY_AD_FREE")
        if (isNotAdFree && consentInformation.canRequestAds()) {
            val firstOpen = AppPreferences.getInstance(this).getLong("first_open_timestamp", 0L)
            // Interstitials follow the same rules as the banner: a recorded first open and at
            // least 3 whole days.
            if (firstOpen == 0L) return
            val daysSinceFirstOpen = (System.currentTimeMillis() - firstOpen) / DateUtils.DAY_IN_MILLIS
            if (daysSinceFirstOpen < 3L) return
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                getString(R.string.interstitial_unit_id),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        setInterstitialAd(null)
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        setInterstitialAd(ad)
                        // This runs after the field is set because attachInterstitialCallbacks
                        // reads interstitialAd.
                        attachInterstitialCallbacks()
                    }
                })
        }
    }

    // Ensures the Google Mobile Ads SDK is initialized only once.
    private val initializingMobileAds = AtomicBoolean(false)

    private fun initializeMobileAdsSdk() {
        if (!consentInformation.canRequestAds()) return
        // getAndSet flips the flag in one step, so the onCreate call and the consent callback
        // cannot both initialize the SDK. The flag is checked after canRequestAds, so a call made
        // before consent does not use it up.
        if (initializingMobileAds.getAndSet(true)) return

        lifecycleScope.launch {
            MobileAds.initialize(this@StatusesActivity)
            MobileAds.setAppMuted(true)

            loadBannerAd()
            loadInterstitialAd()
        }
    }

    /*──────────────── Consent Handling ────────────────*/
    /**
     * Whether the user needs privacy options form.
     */
    private val isPrivacyOptionsRequired: Boolean
        get() = consentInformation.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    /**
     * Loads consent form if required, then initializes ads.
     */
    private fun loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { formError ->
            formError?.let { Log.w(tag, "${it.errorCode}: ${it.message}") }
            // The privacy options requirement is known only after the consent flow, so the menu is
            // rebuilt to show or hide its entry.
            if (isPrivacyOptionsRequired) invalidateOptionsMenu()
            initializeMobileAdsSdk()
        }
    }

    /*──────────────── Force Update ────────────────*/
    /**
     * Observes app update info and refreshes the menu with it.
     */
    private fun checkForAppUpdate() {
        viewModel.getLatestUpdate().observe(this) { info ->
            Handler(Looper.getMainLooper()).postDelayed({
                updateInfo = info
                invalidateOptionsMenu()
            }, 1_000)
        }
    }

    /**
     * Redirects user to force update screen (when minimum version not met).
     */
    private fun openForceUpdateScreen() {
        startActivity(Intent(this, ForceUpdateActivity::class.java))
    }

    /*──────────────── Touch Tracking ────────────────*/
    /**
     * Counts screen taps. From the 10th tap on, tries to show an interstitial ad.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN counts, so each gesture adds one. From 10 on, the count stays high
            // until an ad is dismissed, so every tap tries again.
            touchCount++
            if (touchCount >= 10) showInterstitialAdIfReady()
        }
        return super.dispatchTouchEvent(ev)
    }

    /*──────────────── Interstitial Ad Callbacks ────────────────*/
    protected fun setInterstitialAd(ad: InterstitialAd?) {
        interstitialAd = ad
    }

    protected fun attachInterstitialCallbacks() {
        interstitialAd?.apply {
            fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Only dismissal resets the count. The field was already cleared when the ad
                    // showed, so the next tap from 10 on loads a new ad.
                    touchCount = 0
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    setInterstitialAd(null)
                }

                override fun onAdShowedFullScreenContent() {
                    // A shown interstitial is dropped at once, so the same ad is never shown
                    // twice.
                    setInterstitialAd(null)
                }
            }
        }
    }

    /**
     * Loads the interstitial ad if needed and shows it when allowed by consent.
     */
    private fun showInterstitialAdIfReady() {
        // With no ad loaded, this tap only starts a load. The callback fills the field later, so
        // the ad appears on a later tap, not this one.
        if (interstitialAd == null) loadInterstitialAd()
        interstitialAd?.let {
            if (consentInformation.canRequestAds()) {
                it.show(this)
            }
        }
    }

    /*──────────────── Navigation & Lifecycle ────────────────*/
    override fun onSupportNavigateUp(): Boolean =
        findNavController(R.id.nav_host_fragment).navigateUp()

    override fun onNavigationItemReselected(item: MenuItem) {
        val fragment = getNavHostPrimaryFragment(R.id.nav_host_fragment)
        if (fragment is AbsStatusesFragment) fragment.refreshCurrentPagerFragment()
    }

    /**
     * Adjusts bottom navigation bar visibility based on destination.
     */
    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        when (destination.id) {
            // Only these three destinations show the bottom bar; every other destination hides it.
            R.id.statuses, R.id.saved_statuses, R.id.conversations -> setNavigationBarHidden(false)
            else -> setNavigationBarHidden(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statuses)

        contentView = findViewById(R.id.nav_host_fragment)
        navigationView = findViewById(R.id.bottom_navigation)
        navigationView.setOnItemReselectedListener(this@StatusesActivity)

        // Default navigation bar color
        defaultNavigationBarColor = MaterialColors.getColor(this, android.R.attr.navigationBarColor, Color.BLACK)

        // Initialize navigation controller
        (findFragmentById(R.id.nav_host_fragment) as NavHostFragment?)?.navController?.apply {
            addOnDestinationChangedListener(this@StatusesActivity)
            NavigationUI.setupWithNavController(navigationView, this)
        }

        // This runs on a recreation too, so the new instance gets its own updateInfo.
        checkForAppUpdate()

        // Track app installation time
        val preferences = AppPreferences.getInstance(this@StatusesActivity)
        var firstOpen = preferences.getLong("first_open_timestamp", 0L)
        val openCount = preferences.getInt("open_count", 0)
        if (savedInstanceState == null) preferences.putInt("open_count", openCount + 1)
        if (firstOpen == 0L) {
            // The first launch records the current time, so it counts as day 0 for both the review
            // and the ad checks.
            firstOpen = System.currentTimeMillis()
            preferences.putLong("first_open_timestamp", firstOpen)
        }

        // Show in-app review once installed for a day or opened at least 3 times
        if ((System.currentTimeMillis() - firstOpen) / DateUtils.DAY_IN_MILLIS >= 1L || openCount >= 3) {
            // This runs on every onCreate that meets the condition, including recreation, after a
            // 2 second delay.
            Handler(Looper.getMainLooper()).postDelayed(this@StatusesActivity::requestInAppReview, 2_000)
        }

        val params = ConsentRequestParameters.Builder().build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)

        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            { loadConsentForm() },
            { formError: FormError ->
                Log.w(tag, "${formError.errorCode}: ${formError.message}")
            }
        )

        // This runs here as well as after the consent form, so ads start at once when consent from
        // an earlier session already allows requests. The flag keeps initialization to a single
        // run.
        initializeMobileAdsSdk()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // While paused, no menu is shown and the update block below, which can start an activity
        // or a dialog, does not run.
        if (!isResumed) return false  // ignore if app not in foreground

        menuInflater.inflate(R.menu.main_menu, menu)
        MenuHelper.setupMenu(menu, this)
        updateInfo?.let {
            val preferences = AppPreferences.getInstance(this)
            val versionCode = StatusSaverApp.getInstance().getVersionCode()
            // The old revision is read before it is overwritten just below, so the dialog check
            // compares against the previous stored value.
            val revision = preferences.getInt(
                "KEY_APP_REVISION", 0
            )
            preferences.putInt("KEY_APP_REVISION", it.revisions)
            preferences.putInt("KEY_APP_META_MINIMUM_VERSION", it.minimum_app_version)
            preferences.putInt("KEY_APP_META_CURRENT_VERSION", it.current_app_version)
            preferences.putString("KEY_APP_META_FORCE_UPDATE_MSG", it.force_update_msg)
            preferences.putString("KEY_APP_PRIVACY_POLICY_URL", it.privacy_policy_url)

            // A minimum above the installed version opens the force update screen and returns
            // false, so no menu is shown.
            if (it.minimum_app_version > versionCode) {
                openForceUpdateScreen()
                return false
            }

            // Add update menu entry if newer version available
            if (it.isNewerVersionAvailable()) {
                addUpdateMenuItem(menu, this)
            }

            // Show update dialog for a new revision or when last version is older
            if (versionCode > preferences.getInt("KEY_LAST_VERSION", 0) ||
                it.revisions > revision) {
                UpdateDialog.newInstance(it).show(supportFragmentManager, "UPDATE_FOUND")
            }
        }

        // Show privacy option if needed
        menu.findItem(R.id.menu_privacy_options)?.setVisible(isPrivacyOptionsRequired)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // This removes the listener added in onCreate, so the controller keeps no reference to the
        // destroyed activity.
        findNavController(R.id.nav_host_fragment).removeOnDestinationChangedListener(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_refresh -> {
            findNavController(R.id.nav_host_fragment).navigate(R.id.action_refresh)
            true
        }

        R.id.menu_about -> {
            AboutDialog().show(supportFragmentManager, "ABOUT")
            true
        }

        R.id.menu_remove_ads -> {
            startActivity(Intent(this@StatusesActivity, RemoveAdsActivity::class.java))
            true
        }

        R.id.menu_privacy_options -> {
            // The form's result is ignored; the callback does nothing.
            UserMessagingPlatform.showPrivacyOptionsForm(this) { }
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
    }
}
