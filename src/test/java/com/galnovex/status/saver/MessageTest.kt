package com.galnovex.status.saver

import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.model.WaClient
import com.galnovex.status.saver.repository.CountryFilesRepository
import com.galnovex.status.saver.repository.CountryRepositoryImpl
import com.google.android.material.textfield.TextInputLayout
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessageTest {
    private lateinit var activity: StatusesActivity
    private val app get() = TestDevice.app
    private val layout get() = activity.findViewById<TextInputLayout>(R.id.phone_layout)

    @Before fun setUp() { TestDevice.setUp() }
    @After fun tearDown() = stopKoin()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        assertTrue(check())
    }

    private fun destination() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .navController.currentDestination?.id

    /** Starts the app, opens the tools tab and taps the message button; waits for the country to load. */
    private fun open() {
        activity = Robolectric.buildActivity(StatusesActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(R.id.conversations).performClick()
        idle()
        activity.findViewById<View>(R.id.message_button).performClick()
        idle()
        assertEquals(R.id.message, destination())
        waitFor { layout.prefixText != null }
    }

    /** Types [phone] key by key and [message], taps send; returns the phone field as formatted before the tap. */
    private fun send(phone: String, message: String): String {
        val input = activity.findViewById<EditText>(R.id.phone_input)
        phone.forEach { input.text.append(it) }
        val shown = input.text.toString()
        activity.findViewById<EditText>(R.id.message_input).setText(message)
        activity.findViewById<View>(R.id.send_button).performClick()
        idle()
        return shown
    }

    private fun list(): RecyclerView {
        layout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        idle()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.country_list)
        waitFor { list.adapter!!.itemCount > 0 }
        return list
    }

    private fun item(list: RecyclerView, position: Int): CheckedTextView {
        list.scrollToPosition(position)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView as CheckedTextView
    }

    @Test fun sendsUsNumberInInstalledClientWithNormalizedText() {
        TestDevice.install(WaClient.entries.first())
        open()
        assertEquals("+1", layout.prefixText)
        assertEquals("(201) 555-0123", send("2015550123", "  hello   there &\n you "))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("https://api.whatsapp.com/send?phone=+12015550123&text=hello+there+%26+you", intent.dataString)
        assertEquals(WaClient.entries.first().packageName, intent.`package`)
        assertEquals(R.id.conversations, destination())
    }

    @Test fun pickerMarksSelectedPicksGermanyAndNextVisitRestoresIt() {
        open()
        val countries = CountryRepositoryImpl(app).getCountries()
        val list = list()
        assertEquals(PhoneNumberUtil.createInstance(app).supportedRegions.size, list.adapter!!.itemCount)
        val us = countries.indexOfFirst { it.isoCode == "US" }
        assertTrue(item(list, us).isChecked)
        val de = countries.indexOfFirst { it.isoCode == "DE" }
        assertFalse(item(list, de).isChecked)
        assertEquals("Germany (+49)", item(list, de).text.toString())
        item(list, de).performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("+49", layout.prefixText)
        // A blank message adds no text; no client installed leaves the intent implicit.
        assertEquals("030 12345678", send("03012345678", "   "))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("https://api.whatsapp.com/send?phone=+493012345678", intent.dataString)
        assertNull(intent.`package`)
        waitFor { runBlocking { KoinJavaComponent.get<CountryFilesRepository>(CountryFilesRepository::class.java).getSelectedCountry()?.isoCode == "DE" } }
        open()
        assertEquals("+49", layout.prefixText)
        assertTrue(item(list(), de).isChecked)
    }

    @Test fun invalidNumberShowsToastAndStartsNothing() {
        open()
        send("12", "hi")
        assertEquals(app.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(R.id.message, destination())
    }

    @Test fun nothingToOpenTheLinkShowsClientNotFound() {
        shadowOf(app).checkActivities(true)
        open()
        send("2015550123", "hi")
        assertEquals(app.getString(R.string.client_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.conversations, destination())
    }

    @Test fun withNoStoredCountryTheNetworkRegionIsUsed() {
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso("de")
        open()
        assertEquals("+49", layout.prefixText)
    }
}
