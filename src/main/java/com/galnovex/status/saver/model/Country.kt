package com.galnovex.status.saver.model

/**
 * [id] is the dialling prefix, e.g. "+49" for "DE".
 */
data class Country(val isoCode: String, val id: String, val name: String)
