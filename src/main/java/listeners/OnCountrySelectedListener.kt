/*
 * Single callback that receives a selected country.
 */
package listeners

import com.galnovex.status.saver.model.Country

interface OnCountrySelectedListener {
    fun onCountrySelected(country: Country)
}
