/*
 * The analytics calls the rest of the platform makes: events, screens, listeners, header
 * modifiers and uploads. AnalyticsManager implements it.
 */
package com.beltatia.platform.services.analytics

interface IAnalyticsManager {
    fun addListener(listener: AnalyticsListener)
    fun removeListener(listener: AnalyticsListener)
    fun addHeaderModifier(modifier: AnalyticsHeaderModifier)
    fun addHeaderModifier(key: String?, value: String)
    fun trackScreen(screenName: String)
    fun sendEvent(name: String)
    fun sendEvent(name: String, params: Map<String, String>)
    fun sendEventOnce(name: String, params: Map<String, String>): Boolean
    fun isDebug(): Boolean
    fun triggerAllEventsUpload()
}
