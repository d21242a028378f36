/*
 * Edits an event's parameters in place before the event reaches the providers.
 */
package com.beltatia.platform.services.analytics

interface AnalyticsEventModifier {
    fun editParameters(eventName: String, params: MutableMap<String, String>)
}
