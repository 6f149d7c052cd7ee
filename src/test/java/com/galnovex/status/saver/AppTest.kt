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
import com.galnovex.status.saver.activities.*
import com.galnovex.status.saver.activities.removeads.RemoveAdsActivity
import com.galnovex.status.saver.update.*
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.ump.UserMessagingPlatform
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = TestDevice.app
    private val prefs get() = AppPreferences.getInstance(app)
    private val looper get() = shadowOf(Looper.getMainLooper())
    private var server: HttpServer? = null
    private val fourDaysAgo = System.currentTimeMillis() - 4 * 86_400_000L
    private val store get() = "https://play.google.com/store/apps/details?id=${app.packageName}"
    private val newer = File("stubs/update.json").readText()

    @After fun tearDown() {
        stopKoin(); server?.stop(0)
        Billing.setPaid(false); InterstitialAd.shown = 0
    }

    private fun start(firstOpen: Long? = null) = run {
        TestDevice.setUp()
        firstOpen?.let { prefs.putLong("first_open_timestamp", it) }
        Robolectric.buildActivity(StatusesActivity::class.java).setup().get().also { looper.idle() }
    }

    private fun menu(a: Activity) = a.findViewById<Toolbar>(R.id.toolbar).menu
    private fun select(a: Activity, id: Int) = a.onOptionsItemSelected(menu(a).findItem(id)).also { looper.idle() }
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    private fun <T : Activity> open(c: Class<T>) = started()!!.let {
        assertEquals(c.name, it.component!!.className)
        Robolectric.buildActivity(c, it).setup().get()
    }
    private fun chosen() = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    private fun click(v: View?) = v!!.performClick().also { looper.idle() }
    private fun text(v: View?) = (v as TextView).text.toString()
    private fun logged(tag: String, s: String) = ShadowLog.getLogsForTag(tag).any { s in it.msg }
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun updateDialog(a: StatusesActivity) = a.supportFragmentManager.findFragmentByTag("UPDATE_FOUND")
    private fun banner(a: Activity) = a.findViewById<View>(R.id.ad_view).visibility
    /** Taps [n] times; gives the interstitials shown so far. */
    private fun tap(a: Activity, n: Int) = repeat(n) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 600f, 0)); looper.idle()
    }.let { InterstitialAd.shown }
    private fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
    }

    /** Serves [json] (null: an unreachable URL) at the app's update service's URL. */
    private fun serve(json: String?) {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            val b = json!!.toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        s.start(); server?.stop(0); server = s
        val url = "http://127.0.0.1:${s.address.port}/update.json"
        if (json == null) s.stop(0)
        loadKoinModules(module { single<UpdateService> { provideUpdateService(provideOkHttp(get()), url) } })
    }

    private fun json(key: String, v: Int) = newer.replace(Regex("\"$key\": \\d+"), "\"$key\": $v")

    @Test fun aboutShowsVersionAndOpensShareStoreMailAndLicences() {
        val a = start()
        select(a, R.id.menu_about)
        val d = dialog() as AlertDialog
        assertEquals("Version 29", text(d.findViewById(R.id.version_text)))
        click(d.findViewById(R.id.share_button))
        assertEquals(a.getString(R.string.shareAppText, a.packageName), chosen().getStringExtra(Intent.EXTRA_TEXT))
        for (id in listOf(R.id.rate_button, R.id.store_button)) {
            click(d.findViewById(id)); assertEquals(store, started()!!.dataString)
        }
        click(d.findViewById(R.id.email_button))
        assertEquals("mailto:" + a.getString(R.string.supportEmail), chosen().dataString)
        click(d.getButton(AlertDialog.BUTTON_NEUTRAL))
        assertTrue("Glide\nBSD" in text(open(LicenseActivity::class.java).findViewById(R.id.license_text)))
    }

    @Test fun newerUpdateStoredAddsItemAndSheetWhoseYesOpensStore() {
        serve(newer)
        val a = start()
        waitFor { updateDialog(a) != null }
        assertEquals(listOf(2, 20, 30, 29), listOf("KEY_APP_REVISION", "KEY_APP_META_MINIMUM_VERSION",
            "KEY_APP_META_CURRENT_VERSION", "KEY_LAST_VERSION").map { prefs.getInt(it, 0) })
        menu(a).performIdentifierAction(R.id.menu_update, 0)
        assertEquals(store, started()!!.dataString)
        val sheet = dialog()!!
        assertEquals(a.getString(R.string.update_current_version, "30"), text(sheet.findViewById(R.id.current_version)))
        assertTrue("Faster" in text(sheet.findViewById(R.id.version_info)))
        click(sheet.findViewById(R.id.btn_yes))
        assertEquals(store, started()!!.dataString)
        assertEquals(a.getString(R.string.opening_play_store), ShadowToast.getTextOfLatestToast())
        assertTrue(logged("Events", "30: accepted"))
        assertFalse(sheet.isShowing)
    }

    @Test fun failedNoneNewerSeenAndNewRevision() {
        serve(null)
        var a = start()
        val n = menu(a).size()
        waitFor(1500) { false }
        assertEquals(n, menu(a).size())
        assertNull(dialog())
        serve(json("current_app_version", 29))
        a = start(); waitFor { updateDialog(a) != null }
        assertNull(menu(a).findItem(R.id.menu_update))
        click((dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(29, prefs.getInt("KEY_LAST_VERSION", 0))
        serve(newer)
        a = start(); waitFor { menu(a).findItem(R.id.menu_update) != null }
        assertNull(updateDialog(a))
        // A new revision shows the sheet again, its features even with no force message.
        serve(json("revisions", 3).replace(Regex("msg\": \"[^\"]*"), "msg\": \""))
        a = start(); waitFor { updateDialog(a) != null }
        assertTrue(text(dialog()!!.findViewById(R.id.version_info)).endsWith("\nMessage a number without saving it"))
        click(dialog()!!.findViewById(R.id.btn_no))
        assertFalse(dialog()!!.isShowing)
        assertTrue(logged("Events", "30: declined"))
        assertNull(started())
    }

    @Test fun minimumAbove29OpensForceUpdateScreen() {
        serve(json("minimum_app_version", 30))
        start()
        waitFor { prefs.getInt("KEY_APP_META_MINIMUM_VERSION", 0) == 30 }
        val force = open(ForceUpdateActivity::class.java)
        assertEquals(newer.substringAfter("msg\": \"").substringBefore('"'), text(force.findViewById(R.id.force_update_message)))
        click(force.findViewById(R.id.force_update_button))
        assertEquals(store, started()!!.dataString)
    }

    @Test fun adsShowBannerAfterThreeDaysAndInterstitialFromTenthTap() {
        val a = start(fourDaysAgo)
        assertEquals(View.VISIBLE, banner(a))
        assertFalse(menu(a).findItem(R.id.menu_privacy_options).isVisible)
        assertEquals(0, tap(a, 9))
        assertEquals(1, tap(a, 1))
        assertEquals(1, tap(a, 10))
        assertEquals(2, tap(a, 1))
    }

    @Test fun noAdsBeforeThreeDaysAndPrivacyItemWhenRequired() {
        UserMessagingPlatform.getConsentInformation(app).privacyOptionsRequired = true
        val a = start()
        assertEquals(View.GONE, banner(a))
        assertEquals(0, tap(a, 12))
        assertTrue(menu(a).findItem(R.id.menu_privacy_options).isVisible)
    }

    @Test fun removeAdsStaysUnpaidUnlessTheTestPays() {
        select(start(), R.id.menu_remove_ads)
        val r = open(RemoveAdsActivity::class.java)
        click(r.findViewById(R.id.remove_ads_button))
        assertEquals(r.getString(R.string.remove_ads_not_paid), text(r.findViewById(R.id.remove_ads_message)))
        assertFalse(prefs.getBoolean("KEY_AD_FREE"))
        Billing.setPaid(true)
        click(r.findViewById(R.id.remove_ads_button))
        assertTrue(prefs.getBoolean("KEY_AD_FREE"))
        assertEquals(View.GONE, r.findViewById<View>(R.id.remove_ads_button).visibility)
        val a = start(fourDaysAgo)
        assertEquals(View.GONE, banner(a))
        assertEquals(0, tap(a, 12))
    }

    private fun reviewRequested() = logged("PlayCore", "requestInAppReview")

    @Test fun launchIsCountedAndReviewRequestedAfterADay() {
        start(fourDaysAgo)
        assertEquals(1, prefs.getInt("open_count", 0))
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(reviewRequested())
    }

    @Test fun reviewOnlyAfterThreeOpensAndRecreationIsNoOpen() {
        TestDevice.setUp()
        Robolectric.buildActivity(StatusesActivity::class.java).setup().recreate()
        repeat(2) { start() }
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(3, prefs.getInt("open_count", 0))
        assertFalse(reviewRequested())
        start(); looper.idleFor(Duration.ofSeconds(2))
        assertTrue(reviewRequested())
    }
}
