/*
 * An analytics backend that AnalyticsManager hands sessions, events, screens and identifiers to.
 */
package com.beltatia.platform.services.analytics

import android.content.Context

interface AnalyticsProvider {
    fun startSession(context: Context)
    fun endSession(context: Context)
    /**
     * The four sendEvent forms each add one input to the one before: parameters, then a mutable
     * list of dimensions, then a long value. An implementation supplies all four.
     */
    fun sendEvent(eventName: String)
    fun sendEvent(eventName: String, params: Map<String, String>)
    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: MutableList<String>)
    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: MutableList<String>, value: Long)
    fun trackScreen(screenName: String)
    /**
     * Sets one identifier value under the given key.
     */
    fun setValueForIdentifier(key: String, value: String)
}
