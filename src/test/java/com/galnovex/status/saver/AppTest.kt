/*
 * Robolectric tests of the app around StatusesActivity: the about dialog and licences, the remote
 * update check and forced update, ads by days since first open and by taps, buying ad removal, and
 * in-app review timing. Before launching, update tests point UpdateService at a local HttpServer
 * through a Koin module, since the check runs at launch. tearDown stops Koin and the server and
 * resets the Billing paid flag and the interstitial shown counter, because these outlive a test.
 */
package com.galnovex.status.saver

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import billing.Billing
import com.galnovex.status.saver.activities.ForceUpdateActivity
import com.galnovex.status.saver.activities.LicenseActivity
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.activities.removeads.RemoveAdsActivity
import com.galnovex.status.saver.update.UpdateService
import com.galnovex.status.saver.update.provideOkHttp
import com.galnovex.status.saver.update.provideUpdateService
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.ump.UserMessagingPlatform
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = TestDevice.app
    /**
     * The app's own preferences, read here by key name.
     */
    private val preferences get() = AppPreferences.getInstance(app)
    private val storePage get() = "https://play.google.com/store/apps/details?id=${app.packageName}"
    /**
     * Read from the stubs folder relative to the working directory; several tests edit copies of
     * it.
     */
    private val updateJson = File("stubs/update.json").readText()
    /**
     * 4 × 86,400,000 ms, that is 345,600,000 ms before now.
     */
    private val fourDaysAgo = System.currentTimeMillis() - 4 * 86_400_000L
    private var server: HttpServer? = null

    @Before fun setUp() {
        TestDevice.setUp()
    }

    @After fun tearDown() {
        stopKoin()
        server?.stop(0)
        Billing.setPaid(false)
        InterstitialAd.shown = 0
    }

    /**
     * The first-open time is stored before launch so that the activity reads it at start; null
     * leaves it unchanged.
     */
    private fun launchApp(firstOpen: Long? = null): StatusesActivity {
        firstOpen?.let { preferences.putLong("first_open_timestamp", it) }
        return TestDevice.launch().get()
    }

    private fun menu(activity: Activity) = activity.findViewById<Toolbar>(R.id.toolbar).menu

    private fun select(activity: Activity, itemId: Int) {
        menu(activity).performIdentifierAction(itemId, 0)
        TestDevice.idle()
    }

    private fun click(view: View?) {
        view!!.performClick()
        TestDevice.idle()
    }

    private fun text(view: View?) = (view as TextView).text.toString()
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
    /**
     * Share and email go through a chooser whose EXTRA_INTENT carries the real intent.
     */
    private fun chosen() = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    /**
     * Checks the started intent's target class, then builds and sets up that activity from the
     * intent.
     */
    private fun <T : Activity> openStarted(activityClass: Class<T>): T {
        val intent = nextStarted()!!
        assertEquals(activityClass.name, intent.component!!.className)
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /**
     * Matches a substring of any message logged under the tag.
     */
    private fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { message in it.msg }
    private fun reviewRequested() = logged("PlayCore", "requestInAppReview")
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun updateSheet(activity: StatusesActivity) = activity.supportFragmentManager.findFragmentByTag("UPDATE_FOUND")
    private fun banner(activity: Activity) = activity.findViewById<View>(R.id.ad_view).visibility

    /** Taps the screen [times] times and gives the number of interstitials shown so far. */
    private fun tap(activity: Activity, times: Int): Int {
        repeat(times) {
            // One ACTION_DOWN at (200, 600) with zero times and meta state.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 600f, 0))
            TestDevice.idle()
        }
        return InterstitialAd.shown
    }

    /** Makes the update service read [json] from a local server; with null, nothing answers there. */
    private fun serve(json: String?) {
        // Stops the previous server, since a test may serve several times.
        server?.stop(0)
        // Port 0 lets the system pick a free port, which is read back for the URL.
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/") { exchange ->
            val body = json!!.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        httpServer.start()
        server = httpServer
        val url = "http://127.0.0.1:${httpServer.address.port}/update.json"
        // For null, the URL points at a port whose server has already stopped, so the check cannot
        // connect.
        if (json == null) httpServer.stop(0)
        // Registers an UpdateService that reads from this URL; it must run before launchApp.
        loadKoinModules(module { single<UpdateService> { provideUpdateService(provideOkHttp(get()), url) } })
    }

    /**
     * Replaces the whole-number value of "key": exactly one space after the colon is matched.
     */
    private fun updateJsonWith(key: String, value: Int) = updateJson.replace(Regex("\"$key\": \\d+"), "\"$key\": $value")

    @Test fun aboutDialogAndLicences() {
        val activity = launchApp()
        select(activity, R.id.menu_about)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The version of the build under test.
        assertEquals("Version 29", text(dialog.findViewById(R.id.version_text)))
        click(dialog.findViewById(R.id.share_button))
        assertEquals(activity.getString(R.string.shareAppText, activity.packageName), chosen().getStringExtra(Intent.EXTRA_TEXT))
        // Rate and store both open the store page.
        for (buttonId in listOf(R.id.rate_button, R.id.store_button)) {
            click(dialog.findViewById(buttonId))
            assertEquals(storePage, nextStarted()!!.dataString)
        }
        click(dialog.findViewById(R.id.email_button))
        assertEquals("mailto:" + activity.getString(R.string.supportEmail), chosen().dataString)
        click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
        val licences = openStarted(LicenseActivity::class.java)
        assertTrue("Glide\nBSD" in text(licences.findViewById(R.id.license_text)))
    }

    @Test fun updateCheckOffersANewerVersion() {
        serve(updateJson)
        val activity = launchApp()
        TestDevice.waitFor { updateSheet(activity) != null }
        val stored = listOf("KEY_APP_REVISION", "KEY_APP_META_MINIMUM_VERSION", "KEY_APP_META_CURRENT_VERSION", "KEY_LAST_VERSION")
        // Stored in list order: revision 2, minimum 20, current 30 and last version 29.
        assertEquals(listOf(2, 20, 30, 29), stored.map { preferences.getInt(it, 0) })
        // The update item opens the store page.
        select(activity, R.id.menu_update)
        assertEquals(storePage, nextStarted()!!.dataString)
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.update_current_version, "30"), text(sheet.findViewById(R.id.current_version)))
        click(sheet.findViewById(R.id.btn_yes))
        assertEquals(storePage, nextStarted()!!.dataString)
        assertEquals(activity.getString(R.string.opening_play_store), ShadowToast.getTextOfLatestToast())
        // Accepting logs an event for version 30.
        assertTrue(logged("Events", "30: accepted"))
        assertFalse(sheet.isShowing)
    }

    @Test fun updateCheckShowsItsItemAndSheetOnlyWhenDue() {
        // With the server unreachable, neither the item nor a sheet appears.
        serve(null)
        var activity = launchApp()
        // 40 rounds of 50 ms of looper time plus a 20 ms sleep, about two seconds of looper time,
        // give the failed check time to finish.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertNull(menu(activity).findItem(R.id.menu_update))
        assertNull(ShadowDialog.getLatestDialog())
        // A version that is not newer has no item; confirming its sheet marks this version as seen.
        serve(updateJsonWith("current_app_version", 29))
        activity = launchApp()
        TestDevice.waitFor { updateSheet(activity) != null }
        assertNull(menu(activity).findItem(R.id.menu_update))
        // Confirming stores 29 as the last version seen.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(29, preferences.getInt("KEY_LAST_VERSION", 0))
        // Once seen, a newer version of the same revision adds the item but no sheet.
        serve(updateJson)
        activity = launchApp()
        TestDevice.waitFor { menu(activity).findItem(R.id.menu_update) != null }
        assertNull(updateSheet(activity))
        // A new revision shows the sheet again with its features, even without a force message.
        serve(updateJsonWith("revisions", 3).replace(Regex("msg\": \"[^\"]*"), "msg\": \""))
        activity = launchApp()
        TestDevice.waitFor { updateSheet(activity) != null }
        val sheet = ShadowDialog.getLatestDialog()
        val features = "Faster loading of statuses\nMessage a number without saving it"
        assertEquals(features, text(sheet.findViewById(R.id.version_info)))
        click(sheet.findViewById(R.id.btn_no))
        assertFalse(sheet.isShowing)
        assertTrue(logged("Events", "30: declined"))
        assertNull(nextStarted())
        // Once version 30 is installed, it is no longer offered, and its sheet says there is no update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 30
        activity = launchApp()
        TestDevice.waitFor { updateSheet(activity) != null }
        assertNull(menu(activity).findItem(R.id.menu_update))
    }

    /**
     * A minimum of 30, above the installed version, opens ForceUpdateActivity instead of the
     * sheet.
     */
    @Test fun forcedUpdateWhenTheMinimumIsAboveTheAppsVersion() {
        serve(updateJsonWith("minimum_app_version", 30))
        val activity = launchApp()
        TestDevice.waitFor { preferences.getInt("KEY_APP_META_MINIMUM_VERSION", 0) == 30 }
        assertNull(updateSheet(activity))
        val forceUpdate = openStarted(ForceUpdateActivity::class.java)
        // The message is the first msg value in the stub.
        val message = updateJson.substringAfter("msg\": \"").substringBefore('"')
        assertEquals(message, text(forceUpdate.findViewById(R.id.force_update_message)))
        click(forceUpdate.findViewById(R.id.force_update_button))
        assertEquals(storePage, nextStarted()!!.dataString)
    }

    @Test fun adsThroughTheStandIns() {
        val activity = launchApp(firstOpen = fourDaysAgo)
        assertEquals(View.VISIBLE, banner(activity))
        assertFalse(menu(activity).findItem(R.id.menu_privacy_options).isVisible)
        // Nine taps show nothing; the tenth shows the first interstitial.
        assertEquals(0, tap(activity, 9))
        assertEquals(1, tap(activity, 1))
        // A shown interstitial is gone; the next one loads on the tenth tap after and shows on the one after.
        assertEquals(1, tap(activity, 10))
        assertEquals(2, tap(activity, 1))
    }

    /**
     * Three days minus one minute, that is 259,140,000 ms, is just under the threshold, so no
     * banner and no interstitial show even after twelve taps.
     */
    @Test fun noAdsBeforeThreeDaysAndThePrivacyItemWhenConsentRequiresIt() {
        UserMessagingPlatform.getConsentInformation(app).privacyOptionsRequired = true
        val activity = launchApp(firstOpen = System.currentTimeMillis() - 3 * 86_400_000L + 60_000)
        assertEquals(View.GONE, banner(activity))
        // Privacy options were marked as required on the consent information before launch, so the
        // item is visible.
        assertEquals(0, tap(activity, 12))
        assertTrue(menu(activity).findItem(R.id.menu_privacy_options).isVisible)
    }

    @Test fun removeAds() {
        val activity = launchApp(firstOpen = fourDaysAgo)
        select(activity, R.id.menu_remove_ads)
        val removeAds = openStarted(RemoveAdsActivity::class.java)
        val buyButton = removeAds.findViewById<View>(R.id.remove_ads_button)
        click(buyButton)
        // Without payment, the purchase shows the not-paid message and stores no ad-free flag.
        assertEquals(removeAds.getString(R.string.remove_ads_not_paid), text(removeAds.findViewById(R.id.remove_ads_message)))
        assertFalse(preferences.getBoolean("KEY_AD_FREE"))
        Billing.setPaid(true)
        click(buyButton)
        // After payment, the flag is stored and the button is hidden.
        assertTrue(preferences.getBoolean("KEY_AD_FREE"))
        assertEquals(View.GONE, buyButton.visibility)
        // Once paid, a start four days after the first open shows no banner.
        assertEquals(View.GONE, banner(launchApp()))
    }

    @Test fun inAppReviewAfterADay() {
        launchApp(firstOpen = fourDaysAgo)
        // Two seconds of looper time let the delayed review request run.
        idleFor(2)
        assertTrue(reviewRequested())
    }

    @Test fun reviewAfterThreeOpensWhereRecreationIsNoOpen() {
        // Recreating the first launch does not count as an open, so three opens follow from three
        // launches.
        TestDevice.launch().recreate()
        launchApp()
        launchApp()
        idleFor(3)
        assertEquals(3, preferences.getInt("open_count", 0))
        assertFalse(reviewRequested())
        // The fourth open requests the review.
        launchApp()
        idleFor(2)
        assertTrue(reviewRequested())
    }
}
