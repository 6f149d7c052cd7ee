package com.galnovex.status.saver.model

/**
 * [dialCode] is the dialling prefix, e.g. "+49" for "DE".
 */
data class Country(val isoCode: String, val dialCode: String, val name: String)
