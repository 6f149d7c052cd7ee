/*
 * Converts between the single stored country row and a Country on the IO dispatcher. The country
 * name is not stored; it is rebuilt from the ISO code in the current locale.
 */
package com.galnovex.status.saver.repository

import com.galnovex.status.saver.database.CountryEntity
import com.galnovex.status.saver.model.Country
import dao.CountryDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class CountryFilesRepositoryImpl(private val countryDao: CountryDao) : CountryFilesRepository {

    override suspend fun getSelectedCountry(): Country? = withContext(Dispatchers.IO) {
        countryDao.getSelectedCountry()?.let {
            Country(it.isoCode, it.code, Locale("", it.isoCode).displayCountry)
        }
    }

    override suspend fun setSelectedCountry(country: Country) = withContext(Dispatchers.IO) {
        // id keeps its default of 0, so the DAO's REPLACE overwrites the previous choice.
        countryDao.setSelectedCountry(CountryEntity(isoCode = country.isoCode, code = country.dialCode))
    }
}
