/*
 * The metrics backend that the caller hands to Telemetry.setObserver. Each create call builds an
 * instrument and returns its name, or null when none was made; the update calls take that name.
 * Tags and histogram bounds arrive as JSON text.
 */
package com.beltatia.platform.core.telemetry

interface IAndroidTelemetryObserver {
    fun createCounter(name: String, description: String, unit: String, tags: String): String?
    fun createGauge(name: String, description: String, unit: String, tags: String): String?
    fun createHistogram(name: String, description: String, unit: String, tags: String, explicitBounds: String): String?
    fun addCounter(instrumentName: String, value: Int, tags: String)
    fun setGauge(instrumentName: String, value: Int, tags: String)
    fun observeHistogram(instrumentName: String, value: Double, tags: String)
}
