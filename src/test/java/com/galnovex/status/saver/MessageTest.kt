/*
 * Drives the send-a-message screen of the tools tab under Robolectric. Each test launches the app
 * through openMessageScreen, which also waits for the country prefix to load. The test then types
 * a number and a message with send, and checks three things: the formatted field, the link and
 * package of the started intent, and where navigation ends. The country picker dialog is read
 * through openCountryList and countryRow. The chosen country is then checked against
 * CountryFilesRepository from Koin, and again after a relaunch.
 */
package com.galnovex.status.saver

import android.content.Context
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
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessageTest {
    private lateinit var activity: StatusesActivity
    private val app get() = TestDevice.app
    /**
     * This is a getter, not a value, because openMessageScreen replaces activity and the field
     * must come from the current one.
     */
    private val phoneLayout get() = activity.findViewById<TextInputLayout>(R.id.phone_layout)

    @Before fun setUp() {
        TestDevice.setUp()
    }

    @After fun tearDown() = stopKoin()

    private fun destination() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .navController.currentDestination?.id

    /** Starts the app, opens the tools tab and taps the message button; waits for the country to load. */
    private fun openMessageScreen() {
        activity = TestDevice.launch().get()
        activity.findViewById<View>(R.id.conversations).performClick()
        TestDevice.idle()
        activity.findViewById<View>(R.id.message_button).performClick()
        TestDevice.idle()
        assertEquals(R.id.message, destination())
        // The prefix is filled in only once the country has loaded, which happens after the screen
        // opens. Until then prefixText is null.
        TestDevice.waitFor { phoneLayout.prefixText != null }
    }

    /** Types [phone] key by key and [message], taps send; returns the phone field as formatted before the tap. */
    private fun send(phone: String, message: String): String {
        val phoneInput = activity.findViewById<EditText>(R.id.phone_input)
        phone.forEach { phoneInput.text.append(it) }
        // The field is read before the tap, because a successful send leaves the screen.
        val shown = phoneInput.text.toString()
        activity.findViewById<EditText>(R.id.message_input).setText(message)
        activity.findViewById<View>(R.id.send_button).performClick()
        TestDevice.idle()
        return shown
    }

    /** Opens the country picker from the phone field's end icon. */
    private fun openCountryList(): RecyclerView {
        phoneLayout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        TestDevice.idle()
        val countryList = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.country_list)
        TestDevice.waitFor { countryList.adapter!!.itemCount > 0 }
        return countryList
    }

    private fun countryRow(countryList: RecyclerView, position: Int): CheckedTextView {
        countryList.scrollToPosition(position)
        // scrollToPosition takes effect only at the next layout, so the list is measured and laid
        // out at a fixed 1000 by 2000 size. Without that, the holder for position may not exist
        // yet and the !! fails.
        countryList.measure(0, 0)
        countryList.layout(0, 0, 1000, 2000)
        return countryList.findViewHolderForAdapterPosition(position)!!.itemView as CheckedTextView
    }

    @Test fun messageANumberSendsItToTheInstalledClient() {
        TestDevice.install(WaClient.WHATSAPP)
        openMessageScreen()
        assertEquals("+1", phoneLayout.prefixText)
        // Ten digits typed under the +1 prefix are shown grouped as (201) 555-0123.
        assertEquals("(201) 555-0123", send("2015550123", "  hello   there &\n you "))
        val intent = shadowOf(app).nextStartedActivity
        // The link joins the prefix and the digits into +12015550123. The message loses its outer
        // spaces, and each run of spaces or newline becomes one space; in the link, spaces then
        // become + and & becomes %26.
        assertEquals("https://api.whatsapp.com/send?phone=+12015550123&text=hello+there+%26+you", intent.dataString)
        assertEquals(WaClient.WHATSAPP.packageName, intent.`package`)
        // After a send, the app navigates back to the conversations tab.
        assertEquals(R.id.conversations, destination())
    }

    @Test fun pickedCountryIsMarkedUsedAndRestoredOnTheNextVisit() {
        openMessageScreen()
        val countries = CountryRepositoryImpl(app).getCountries()
        var countryList = openCountryList()
        assertEquals(PhoneNumberUtil.createInstance(app).supportedRegions.size, countryList.adapter!!.itemCount)
        // Positions come from the repository's list, so the picker must show countries in that
        // same order for these rows to match.
        val unitedStates = countries.indexOfFirst { it.isoCode == "US" }
        val germany = countries.indexOfFirst { it.isoCode == "DE" }
        // The country in use at start, the United States for the +1 prefix, is the only one of the
        // two rows that is checked.
        assertTrue(countryRow(countryList, unitedStates).isChecked)
        assertFalse(countryRow(countryList, germany).isChecked)
        assertEquals("Germany (+49)", countryRow(countryList, germany).text.toString())
        countryRow(countryList, germany).performClick()
        TestDevice.idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("+49", phoneLayout.prefixText)
        // A blank message adds no text; with no client installed the link is left to any app that opens it.
        assertEquals("030 12345678", send("03012345678", "   "))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("https://api.whatsapp.com/send?phone=+493012345678", intent.dataString)
        assertNull(intent.`package`)
        val countryFiles = KoinJavaComponent.get<CountryFilesRepository>(CountryFilesRepository::class.java)
        // The choice is stored after the dialog closes, so the test waits until the repository
        // reports Germany before relaunching. The read happens inside runBlocking because the wait
        // condition runs outside any coroutine.
        TestDevice.waitFor { runBlocking { countryFiles.getSelectedCountry()?.isoCode == "DE" } }
        openMessageScreen()
        assertEquals("+49", phoneLayout.prefixText)
        countryList = openCountryList()
        assertTrue(countryRow(countryList, germany).isChecked)
    }

    @Test fun invalidNumberOrNoAppForTheLinkShowsWhyAndOpensNothing() {
        openMessageScreen()
        // Two digits are too short to be a valid number: a toast explains why, no activity starts,
        // and the screen stays open.
        send("12", "hi")
        assertEquals(app.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(R.id.message, destination())
        // The field is cleared so that the next digits are not appended after 12.
        activity.findViewById<EditText>(R.id.phone_input).text.clear()
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves. The screen shows this as the client_not_found toast and still returns
        // to the tools tab.
        shadowOf(app).checkActivities(true)
        send("2015550123", "hi")
        assertEquals(app.getString(R.string.client_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.conversations, destination())
    }

    @Test fun withNoStoredCountryTheNetworkRegionIsUsed() {
        // With no stored country, a network country ISO of de makes the prefix +49.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso("de")
        openMessageScreen()
        assertEquals("+49", phoneLayout.prefixText)
    }
}
