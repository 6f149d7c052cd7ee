package com.galnovex.status.saver.extensions

private val whitespaceRuns = Regex("\\s+")

/**
 * Trims, collapses each whitespace run to one space and URL-encodes the result for a query
 * parameter, so " a  b&c " becomes "a+b%26c".
 */
fun String.normalizeText(): String? = trim().replace(whitespaceRuns, " ").urlEncode()
