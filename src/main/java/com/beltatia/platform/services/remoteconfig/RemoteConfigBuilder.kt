/*
 * Collects RemoteConfig settings through chained with* calls and assembles the instance in
 * build(). Each setter stores its value in an internal field and returns the same builder, so the
 * calls can come in any order. build() reads the fields once and creates the RemoteConfig with the
 * application context. It then registers the optional update listener and, unless disabled, wires
 * in an ABTestManager that is given this config.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context

import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener
import com.beltatia.platform.services.remoteconfig.abtest.ABTestManager

import java.util.concurrent.TimeUnit

/**
 * Class used to build the RemoteConfig instance and return it.
 *
 * @param context Application context
 */
class RemoteConfigBuilder (private val context: Context) {
    /**
     * Defaults to 5 minutes, i.e. 300000 ms, when withUpdateInterval is never called.
     */
    internal var updateIntervalMillis: Long = TimeUnit.MINUTES.toMillis(5)
    internal var debug = false
    /**
     * Must be set through withAnalyticsManager before build() unless AB test initialization is
     * disabled, because build() reads it and reading an unset lateinit property throws.
     */
    internal lateinit var analyticsManager: IAnalyticsManager
    internal var updateListener: UpdateListener? = null
    internal var passiveMode = false
    internal var abTestListener: ABTestListener? = null
    internal var disableABTestInitialization = false

    /**
     * Call this method to disable ABTestManager initialization.
     *
     * @return Instance of the builder so caller can call next method
     */
    fun disableABTestInitialization(): RemoteConfigBuilder {
        disableABTestInitialization = true
        return this
    }

    /**
     * Call this method to set a custom instance of ABTestListener to receive updates
     * about ABTestManager events.
     *
     * @return Instance of the builder so caller can call next method
     */
    fun withABTestListener(abTestListener: ABTestListener): RemoteConfigBuilder {
        this.abTestListener = abTestListener
        return this
    }

    /**
     * An instance of IAnalyticsManager.
     *
     * @return Instance of the builder so caller can call next method
     */
    fun withAnalyticsManager(analyticsManager: IAnalyticsManager): RemoteConfigBuilder {
        this.analyticsManager = analyticsManager
        return this
    }

    /**
     * Enables debug mode
     *
     * @return Instance of the builder so caller can call next method
     */
    fun withDebug(debug: Boolean): RemoteConfigBuilder {
        this.debug = debug
        return this
    }

    /**
     * Enables passive mode.
     *
     * @return Instance of the builder so caller can call next method
     */
    fun withPassiveMode(passiveMode: Boolean): RemoteConfigBuilder {
        this.passiveMode = passiveMode
        return this
    }

    /**
     * Update interval in milliseconds
     *
     * @return Instance of the builder so caller can call next method
     */
    fun withUpdateInterval(updateInterval: Long): RemoteConfigBuilder {
        // Checked before assignment, so a rejected value of 0 or below leaves the previous
        // interval (300000 ms by default) in place.
        if (updateInterval < 1) {
            throw IllegalArgumentException("Update interval can't be smaller than 1")
        }

        this.updateIntervalMillis = updateInterval
        return this
    }

    /**
     * UpdateListener interface
     *
     * @return Instance of the builder so caller can call next method
     */
    fun withUpdateListener(updateListener: UpdateListener): RemoteConfigBuilder {
        this.updateListener = updateListener
        return this
    }

    fun build(): RemoteConfig {
        // Passes the application-wide context rather than whatever context the builder received,
        // so the config never keeps a shorter-lived context.
        val config = RemoteConfig(context.applicationContext, updateIntervalMillis, passiveMode).apply {
            setDebug(debug)
            // Registered only when one was supplied; a null listener is skipped without error.
            updateListener?.also { registerListener(it) }
        }

        if (!disableABTestInitialization) {
            // Used when no custom ABTestListener was provided
            val defaultABTestListener = object : ABTestListener {}
            // The config is created first so that it can be handed to the AB test manager, and the
            // built manager is then stored back on that same config.
            config.abTestManager = ABTestManager.init(context)
                .withAnalyticsManager(analyticsManager)
                .withRemoteConfig(config)
                .withListener(abTestListener ?: defaultABTestListener)
                .build()
        }

        // When AB test initialization is disabled, the config is returned without build()
        // assigning an abTestManager.
        return config
    }
}
