/*
 * Implements AnalyticsProvider by forwarding every call to the static TopazClient. The constructor
 * values are used only when startSession finds TopazClient not yet initialized, and are passed to
 * its init together with a session header creator. Later startSession calls only reopen the
 * client, and endSession closes it. Event, screen, identifier and upload calls hold no state here
 * and go straight to the matching TopazClient method.
 */
package com.beltatia.platform.services.analytics

import android.content.Context
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazClient
import com.beltatia.platform.services.analytics.topaz.TopazIdentification

/**
 * Represents the internal implementation of Topaz Hub
 * @param singleActivity - Whether this is running on a single activity or not
 * @param platform - The platform type
 * @param runningOnDebugMode - Whether to display logs or not
 * @param topazAppId - the Topaz app id
 * @param isReinstall - App Reinstalled Flag
 * @param sessionCloseListener - delegate object to send session close events
 * @param topazIdentification - The topaz identification object to handle the auth
 */

class TopazAnalytics constructor(private val singleActivity: Boolean, internal val platform: SupportedPlatforms, private val runningOnDebugMode: Boolean, private val topazAppId: String, private val isReinstall: Boolean, private val sessionCloseListener: OnSessionCloseListener, private val topazIdentification: TopazIdentification) : AnalyticsProvider {

    /**
     * Safely closes any pending session
     * @param context - application context
     */

    override fun endSession(context: Context) {
        // Whether a later startSession reopens or reinitializes depends on what
        // TopazClient.isInitialized reports after this close.
        TopazClient.close()
    }

    /**
     * Send a simple event
     * @param eventName - the name of the event to be sent
     */

    override fun sendEvent(eventName: String) {
        TopazClient.tagEvent(eventName)
    }

    /**
     * Sets a value associated to an identifier
     * @param key - the name of the identifier
     * @param value - the value to be associated to the identifier
     */

    override fun setValueForIdentifier(key: String, value: String) {
        TopazClient.setValueForIdentifier(key, value)
    }

    /**
     * Starts a new session
     * @param context - Application context
     */

    override fun startSession(context: Context) {
        // The first caller to reach an uninitialized TopazClient decides its configuration, so if
        // another instance initialized it first, this instance's constructor values are never
        // passed on.
        if (TopazClient.isInitialized()) {
            TopazClient.open()
        } else {
            // The header creator is installed right after init and is a lambda, so createHeader on
            // the AnalyticsManager singleton runs each time TopazClient invokes it rather than
            // once here.
            TopazClient.init(context, singleActivity, platform, runningOnDebugMode, topazAppId, isReinstall, sessionCloseListener, topazIdentification)
            // the header of every session is created by the analytics manager
            TopazClient.setSessionHeaderCreator { AnalyticsManager.getInstance().createHeader() }
        }
    }

    /**
     * Tracks custom screen events
     * @param screenName - Name of the screen
     */

    override fun trackScreen(screenName: String) {
        TopazClient.tagScreen(screenName)
    }


    /**
     * Triggers an all events upload
     */

    fun triggerAllEventsUpload() {
        // Not an AnalyticsProvider override, so callers need a TopazAnalytics reference to ask
        // TopazClient to upload all pending events now.
        TopazClient.triggerAllEventsUpload()
    }

    /**
     * Send an event with a map of parameters
     * @param eventName - the name of the event to be sent
     * @param params - the map of parameters belonging to the event
     */

    override fun sendEvent(eventName: String, params: Map<String, String>) {
        TopazClient.tagEvent(eventName, params)
    }

    /**
     * Send an event with a map of parameters
     * @param eventName - the name of the event to be sent
     * @param params - the map of parameters belonging to the event
     */

    override fun sendEvent(eventName: String, params: Map<String, String>,
                           dimensions: MutableList<String>) {
        TopazClient.tagEvent(eventName, params, dimensions)
    }

    /**
     * Send an event with a map of parameters
     * @param eventName - the name of the event to be sent
     * @param params - the map of parameters belonging to the event
     */

    override fun sendEvent(eventName: String, params: Map<String, String>,
                           dimensions: MutableList<String>, value: Long) {
        TopazClient.tagEvent(eventName, params, dimensions, value)
    }
}
