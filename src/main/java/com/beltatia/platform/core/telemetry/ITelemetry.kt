/*
 * Metrics API: instruments are created by name, then counters are added to, gauges set and
 * histograms observed under that name. Tags are optional key and value pairs.
 */
package com.beltatia.platform.core.telemetry

interface ITelemetry {
    fun addCounter(name: String, value: Int, tags: Map<String, String?>?)
    fun createCounter(name: String, description: String, unit: String, tags: Map<String, String?>?)
    fun createGauge(name: String, description: String, unit: String, tags: Map<String, String?>?)
    fun createHistogram(
        name: String,
        description: String,
        unit: String,
        tags: Map<String, String?>?,
        explicitBounds: List<Double?>?
    )
    fun observeHistogram(name: String, value: Double, tags: Map<String, String?>?)
    fun setGauge(name: String, value: Int, tags: Map<String, String?>?)
}
