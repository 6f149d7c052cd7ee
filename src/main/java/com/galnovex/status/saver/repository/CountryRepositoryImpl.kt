/*
 * Builds Country values from libphonenumber's supported regions. createCountry pairs an ISO code
 * with its calling code and a localized name. getCountries sorts every region by that name, and
 * getDefaultCountry picks one from telephony or the locale.
 */
package com.galnovex.status.saver.repository

import android.content.Context
import android.telephony.TelephonyManager
import com.galnovex.status.saver.model.Country
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.text.Collator
import java.util.Locale

class CountryRepositoryImpl(private val context: Context) : CountryRepository {

    /**
     * The phone-number metadata is loaded only on first use.
     */
    private val phoneNumberUtil by lazy { PhoneNumberUtil.createInstance(context) }

    private fun createCountry(isoCode: String) = Country(
        isoCode,
        "+" + phoneNumberUtil.getCountryCodeForRegion(isoCode),
        Locale("", isoCode).displayCountry
    )

    override fun getCountries(): List<Country> {
        // The default locale's collation orders the localized names as that language expects,
        // rather than by raw character codes.
        val collator = Collator.getInstance()
        return phoneNumberUtil.supportedRegions.map { createCountry(it) }
            .sortedWith { a, b -> collator.compare(a.name, b.name) }
    }

    /**
     * The network's region, else the SIM's, else the default locale's; null when libphonenumber
     * does not support it.
     */
    override fun getDefaultCountry(): Country? {
        // The nullable cast lets a device without this service fall through to the locale.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val isoCode = listOf(telephony?.networkCountryIso, telephony?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }
            ?.uppercase(Locale.ROOT)
        // Lower-case "de" is upper-cased to "DE" before the lookup. If all three sources are
        // empty, or the code is unsupported, the result is null.
        return if (isoCode != null && isoCode in phoneNumberUtil.supportedRegions) createCountry(isoCode) else null
    }
}
