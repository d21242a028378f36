/*
 * Told of each event posted to AnalyticsManager and of each session start and end.
 */
package com.beltatia.platform.services.analytics

interface AnalyticsListener {
    fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean)
    fun onSessionStarted()
    fun onSessionEnded()
}
