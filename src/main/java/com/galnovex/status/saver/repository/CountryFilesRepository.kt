/*
 * Suspending access to the one country the user has selected.
 */
package com.galnovex.status.saver.repository

import com.galnovex.status.saver.model.Country

interface CountryFilesRepository {
    suspend fun getSelectedCountry(): Country?
    suspend fun setSelectedCountry(country: Country)
}
