/*
 * Lists the countries on offer and picks a default for the device.
 */
package com.galnovex.status.saver.repository

import com.galnovex.status.saver.model.Country

interface CountryRepository {
    fun getCountries(): List<Country>
    fun getDefaultCountry(): Country?
}
