/*
 * Adds or changes entries of the header that is sent with the analytics session data.
 */
package com.beltatia.platform.services.analytics

interface AnalyticsHeaderModifier {
    fun editHeader(header: MutableMap<String, String>)
}
