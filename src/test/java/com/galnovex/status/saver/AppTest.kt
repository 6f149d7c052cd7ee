package com.galnovex.status.saver

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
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
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = TestDevice.app
    private val prefs get() = AppPreferences.getInstance(app)
    private val looper get() = shadowOf(Looper.getMainLooper())
    private var server: HttpServer? = null

    @After fun tearDown() {
        stopKoin()
        server?.stop(0)
        Billing.setPaid(false)
    }

    private fun start(firstOpen: Long = 0L) = run {
        TestDevice.setUp()
        if (firstOpen != 0L) prefs.putLong("first_open_timestamp", firstOpen)
        Robolectric.buildActivity(StatusesActivity::class.java).setup().get().also { looper.idle() }
    }

    private fun menu(a: Activity) = a.findViewById<Toolbar>(R.id.toolbar).menu
    private fun select(a: Activity, id: Int) = a.onOptionsItemSelected(menu(a).findItem(id)).also { looper.idle() }
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    private fun <T : Activity> open(c: Class<T>, i: Intent?) = Robolectric.buildActivity(c, i).setup().get()
    private fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
    }

    /** Serves [json] (none: an unreachable URL) as the update URL of the app's update service. */
    private fun serve(json: String?) {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/update.json") { ex ->
            val b = json!!.toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        s.start()
        val url = "http://127.0.0.1:${s.address.port}/update.json"
        if (json == null) s.stop(0) else server = s
        loadKoinModules(module { single<UpdateService> { provideUpdateService(provideOkHttp(get()), url) } })
    }

    private val newer = File("stubs/update.json").readText()

    @Test fun reviewExplore() {
        val a = start(System.currentTimeMillis() - 4 * 86_400_000L)
        assertEquals(1, prefs.getInt("open_count", 0))
        println("sched " + looper.nextScheduledTaskTime)
        looper.idleFor(Duration.ofSeconds(3))
        println("bound " + shadowOf(app).boundServiceConnections + " " + shadowOf(app).nextStartedService)
    }
}
